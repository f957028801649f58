/*
 * Vertical LinearLayout that inserts a header, built in code, at index 0 and hides it above the
 * top with a negative top margin equal to its height. A touch is intercepted only after a downward
 * move passes the touch slop while the subclass reports its content at the top. The header then
 * follows half the finger's travel. While refreshing, both touch handlers decline every event and
 * the header stays fully shown until finishRefreshing. Subclasses supply isReadyForPull and
 * onRefreshStart.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbefen.mynciclib.helper.DataDispose;

/**
 * Vertical layout with a pull-down header above its content (the child after the header). The
 * header is hidden by a negative top margin; pulling the content down while it is scrolled to
 * its top reveals it, and releasing it fully shown starts a refresh. Shared by UpPullToRefreshView
 * and PullToRefreshBase.
 */
abstract class PullHeaderLayout extends LinearLayout {
	/**
	 * PULL_TO_REFRESH holds while the header is hidden or partly shown, RELEASE_TO_REFRESH once it
	 * is fully shown, and REFRESHING until finishRefreshing.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private LinearLayout header;
	private ProgressBar headerProgress;
	private TextView headerText, headerTime;
	private int headerHeight;
	private int state = PULL_TO_REFRESH;
	private float downY;
	private int touchSlop;

	PullHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = DataDispose.dip2px(context, 60);

		header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerProgress.setVisibility(View.GONE);
		int size = DataDispose.dip2px(context, 24);
		header.addView(headerProgress, new LinearLayout.LayoutParams(size, size));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding(DataDispose.dip2px(context, 10), 0, 0, 0);
		headerText = new TextView(context);
		headerText.setTextColor(Color.GRAY);
		headerText.setText("下拉刷新");
		texts.addView(headerText);
		headerTime = new TextView(context);
		headerTime.setTextColor(Color.GRAY);
		headerTime.setTextSize(12);
		headerTime.setVisibility(View.GONE);
		texts.addView(headerTime);
		header.addView(texts);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		lp.topMargin = -headerHeight;
		addView(header, 0, lp);
	}

	/** True when the content is scrolled to its top, so a pull reveals the header. */
	abstract boolean isReadyForPull();

	/** Called when a refresh starts (by the user's pull or programmatically). */
	abstract void onRefreshStart();

	/** The content view below the header. */
	View getContentView() {
		// Index 1, because the constructor puts the header at index 0; returns null when no
		// content child has been added.
		return getChildAt(1);
	}

	private void setHeaderMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header
				.getLayoutParams();
		lp.topMargin = margin;
		header.setLayoutParams(lp);
	}

	void startRefreshing() {
		// The state is set before onRefreshStart, so a listener that calls finishRefreshing at
		// once leaves the layout idle again.
		state = REFRESHING;
		setHeaderMargin(0);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText("正在刷新...");
		onRefreshStart();
	}

	void finishRefreshing() {
		state = PULL_TO_REFRESH;
		setHeaderMargin(-headerHeight);
		headerProgress.setVisibility(View.GONE);
		headerText.setText("下拉刷新");
	}

	void setLastUpdated(CharSequence lastUpdated) {
		headerTime.setText(lastUpdated);
		headerTime.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, neither handler claims events, so the content keeps scrolling
		// normally.
		if (state == REFRESHING)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates keep the measured distance independent of how far the
			// header's margin has shifted this layout's contents.
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getRawY() - downY > touchSlop && isReadyForPull())
				return true;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == REFRESHING)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The margin is never less than the hidden position. Example with a 180 px header: a
			// 300 px pull gives 150 - 180 = -30, still pulling. A pull of 360 px or more gives 0
			// or above, so letting go refreshes.
			int margin = Math.max((int) ((ev.getRawY() - downY) / 2) - headerHeight,
					-headerHeight);
			setHeaderMargin(margin);
			if (margin >= 0) {
				state = RELEASE_TO_REFRESH;
				headerText.setText("松开后刷新");
			} else {
				state = PULL_TO_REFRESH;
				headerText.setText("下拉刷新");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing or cancelling while the header is only partly shown snaps it back to
			// hidden without refreshing.
			if (state == RELEASE_TO_REFRESH)
				startRefreshing();
			else
				setHeaderMargin(-headerHeight);
			return true;
		}
		return false;
	}
}
