/*
 * Makes the pages seem endless by reporting Integer.MAX_VALUE pages and mapping each position onto
 * the view list by remainder. Views are never detached on destroy; they are moved when they are
 * needed again.
 */
package com.elbefen.medicalcenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 循环滚动的页卡适配器：页数不设上限，第 position 页显示 position % size 个视图
 * （InnerLayoutView 从 Integer.MAX_VALUE 的中间开始，并以同样的取模找页）
 */
public class RollViewPagerAdapter extends MyViewPagerAdapter {

	public RollViewPagerAdapter(List<View> listViews, Context context) {
		super(listViews, context);
	}

	@Override
	public int getCount() {
		// 没有视图时没有页（取模需要至少一个视图）
		if (listViews.size() == 0) {
			return 0;
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Example: with 3 views, position 7 shows view 7 % 3 = 1.
		View view = listViews.get(position % listViews.size());
		// With only one or two views, neighbouring positions map to the same view, and a view can
		// have only one parent. So it is pulled from its current container before being added
		// again.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 相邻页可能共用同一个视图，这里不移除，由 instantiateItem 重新挂载
	}

}
