/*
 * Loads an animation resource through AnimationUtils.loadAnimation and returns its result
 * unchanged.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * 加载动画资源；根节点为&lt;set&gt;的资源得到AnimationSet
 */
public class OptAnimationLoader {

	public static Animation loadAnimation(Context context, int animResId) {
		return AnimationUtils.loadAnimation(context, animResId);
	}
}
