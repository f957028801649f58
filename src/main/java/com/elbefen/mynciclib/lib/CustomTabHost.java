/*
 * TabHost subclass with no behavior of its own; both constructors pass straight through, so it can
 * be built in code or inflated from XML.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * 布局中的@android:id/tabhost
 */
public class CustomTabHost extends TabHost {

	public CustomTabHost(Context context) {
		super(context);
	}

	public CustomTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
