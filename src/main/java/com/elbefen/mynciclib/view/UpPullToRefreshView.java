/*
 * Pull-to-refresh layout whose content is the child declared after the built-in header, usually in
 * layout XML. A pull is allowed when that child is missing or cannot scroll further up. The
 * header-refresh listener, if set, hears when a refresh starts, and headerRefreshing starts one
 * from code.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下拉刷新控件：布局中放一个子View(列表、滚动视图等)，滚到顶部再下拉松开即刷新
 */
public class UpPullToRefreshView extends PullHeaderLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(UpPullToRefreshView view);
	}

	private OnHeaderRefreshListener headerRefreshListener;

	public UpPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerRefreshListener = listener;
	}

	/**
	 * 显示刷新头并开始刷新
	 */
	public void headerRefreshing() {
		startRefreshing();
	}

	/**
	 * 刷新结束，收起刷新头
	 */
	public void onHeaderRefreshComplete() {
		finishRefreshing();
	}

	/**
	 * 刷新结束，刷新头显示最后更新时间
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		// The time is set before the header collapses, so it is already showing the next time the
		// header is revealed.
		setLastUpdated(lastUpdated);
		finishRefreshing();
	}

	@Override
	boolean isReadyForPull() {
		View content = getContentView();
		return content == null || !content.canScrollVertically(-1);
	}

	@Override
	void onRefreshStart() {
		if (headerRefreshListener != null)
			headerRefreshListener.onHeaderRefresh(this);
	}
}
