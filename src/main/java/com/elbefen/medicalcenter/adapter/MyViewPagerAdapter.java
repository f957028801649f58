/*
 * Serves a fixed list of views as ViewPager pages. The page at an index is the view at that index:
 * it is attached to the container when instantiated and detached when destroyed. The view object
 * itself is the key that ViewPager tracks.
 */
package com.elbefen.medicalcenter.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 页卡适配器：每一页是列表中的一个View
 */
public class MyViewPagerAdapter extends PagerAdapter {

	/**页卡视图**/
	protected List<View> listViews;

	protected Context context;

	public MyViewPagerAdapter(List<View> listViews, Context context) {
		this.listViews = listViews;
		this.context = context;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison is enough because instantiateItem returns the view itself as the
		// page key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = listViews.get(position);
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
