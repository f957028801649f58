/*
 * Pull-to-refresh container whose content is a scrollable view created by the subclass and added
 * below the header to fill the space. A pull is allowed when that view cannot scroll further up. A
 * started refresh goes to the registered listener, if any, and onRefreshComplete hides the header
 * again.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 下拉刷新容器：下方是子类创建的可滚动View，滚到顶部再下拉松开即刷新
 */
public abstract class PullToRefreshBase<T extends View> extends PullHeaderLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private OnRefreshListener<T> onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This runs inside the base constructor, before the subclass's own field initializers, so
		// implementations must not rely on their fields.
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Creates the scrollable view shown below the header. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * 刷新结束，收起刷新头
	 */
	public final void onRefreshComplete() {
		finishRefreshing();
	}

	@Override
	boolean isReadyForPull() {
		return !refreshableView.canScrollVertically(-1);
	}

	@Override
	void onRefreshStart() {
		if (onRefreshListener != null)
			onRefreshListener.onRefresh(this);
	}
}
