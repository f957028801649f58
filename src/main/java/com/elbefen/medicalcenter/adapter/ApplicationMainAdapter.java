/*
 * Adds nothing to MyViewPagerAdapter and passes the page views and context straight through.
 */
package com.elbefen.medicalcenter.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 应用中心页卡适配器
 */
public class ApplicationMainAdapter extends MyViewPagerAdapter {

	public ApplicationMainAdapter(List<View> listViews, Context context) {
		super(listViews, context);
	}

}
