package com.elbefen.mynciclib.lib;

import android.view.View;

public interface BaseDialogListener {

	/**
	 * 处理View的点击事件
	 * 
	 * @param view
	 *            被点击的view
	 * @param input
	 *            输入框的返回值
	 */
	void OnClick(View view, String input);
}
