/*
 * WebView that carries a horizontal ProgressBar with a range of 0 to 100, full width, 3 dp tall
 * and pinned at its top-left. The bar is a public field that callers update.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.elbefen.mynciclib.helper.DataDispose;

/**
 * 顶部带进度条的WebView；进度由页面的WebChromeClient设置
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {
	public ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setMax(100);
		// WebView lays out its children with AbsoluteLayout params, so x and y of 0 place the bar
		// at the top-left corner.
		addView(progressbar, new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DataDispose.dip2px(context, 3),
				0, 0));
	}
}
