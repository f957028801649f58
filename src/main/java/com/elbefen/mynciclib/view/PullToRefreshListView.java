/*
 * Pull-to-refresh wrapper around a ListView that carries the platform list id, so a ListActivity
 * can find it.
 */
package com.elbefen.mynciclib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * 下拉刷新列表。内部ListView的id是@android:id/list，可作为ListActivity的列表。
 * 列表的第一项(位置0)是刷新头占位, 调用方的表头和数据项从位置1开始
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		// An empty, non-selectable FrameLayout header takes position 0, so the caller's own
		// headers and items start at position 1.
		listView.addHeaderView(new FrameLayout(context), null, false);
		return listView;
	}
}
