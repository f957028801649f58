/*
 * A ViewPager whose swipe paging can be switched off with setNoScroll. While it is off, the pager
 * neither intercepts touches from its pages nor consumes touches itself; otherwise it behaves as a
 * stock ViewPager.
 */
package com.elbefen.medicalcenter.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止手势滑动翻页的ViewPager（地图页面禁用滑动）
 */
public class NoScrollViewPager extends ViewPager {

	/**为true时不响应滑动**/
	private boolean noScroll = false;

	public NoScrollViewPager(Context context) {
		super(context);
	}

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// 禁止滑动时不拦截，触摸事件交给页面内的视图（如地图）
		if (noScroll) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (noScroll) {
			// Returning false leaves the touch unhandled, so it goes back to the parent instead of
			// turning the page.
			return false;
		}
		return super.onTouchEvent(event);
	}

}
