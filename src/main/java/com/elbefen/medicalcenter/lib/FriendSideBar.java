/*
 * Adds nothing to SideBar: the two constructors, for code and for XML inflation, pass straight
 * through.
 */
package com.elbefen.medicalcenter.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 好友列表的字母索引条（与通讯录的 SideBar 相同）
 */
public class FriendSideBar extends SideBar {

	public FriendSideBar(Context context) {
		super(context);
	}

	public FriendSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
