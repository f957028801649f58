/*
 * Hosts a row of tab labels above a ViewPager whose pages are the window decor views of child
 * activities started through the group's LocalActivityManager. onCreate builds the tab data, finds
 * the views, then fills the tab strip and the page list in one pass over the JSON entries, so tab
 * i and page i share an index. Selecting a page, by swipe or by tapping a tab, recolors the tabs,
 * scrolls the strip and broadcasts the chosen index. The page listener reads back the
 * listViewPages and textlist lists that this pass fills.
 */
package com.elbefen.medicalcenter.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.MyViewPagerAdapter;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BorderTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 横向tab viewpager Activity 使用例子
 * 
 */
public class ViewPagerFrameActivity extends ActivityGroup {
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	public Context context = null;
	public ViewPager viewPager; // 页卡内容
	private HorizontalScrollView horizontalScrollView1;
	MyViewPagerAdapter viewPageadapter = null;
	private LinearLayout directionhead = null;
	private List<View> listViewPages = null;
	private List<BorderTextView> textlist;
	private JSONArray pagecontent = null;
	private String choosecolor = "#2998ed"; // 选择的拉页文字颜色
	private String nochoosecolor = "#888888"; // 未选择的拉页文字颜色

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpagerframe);
		// The order matters: initData creates pagecontent and both lists, and getViewId finds
		// viewPager and directionhead, all before InitViewPager uses them.
		initData();
		getViewId();
		InitViewPager();
		addListener();
	}

	/**
	 * 初始化参数
	 */
	public void initData() {
		// Stored so the adapter, the tab views and the page listener's broadcast all use this
		// activity as their context.
		context = this;
		try {
			// A null result leaves the tab strip and pager empty, because InitViewPager builds
			// tabs only when pagecontent is non-null and non-empty.
			pagecontent = getGData(); // 获取页签数据
			// 屏幕宽高
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			textlist = new ArrayList<BorderTextView>();
		} catch (Exception e) {
			e.printStackTrace();
		}
		listViewPages = new ArrayList<View>();
		textlist = new ArrayList<BorderTextView>();

	}

	/**
	 * 获得页签数据
	 * 
	 * @return
	 */
	public JSONArray getGData() {
		JSONArray jsonArray = null;
		try {
			// Seven entries with positions 0 to 6; each holds a title for the tab, a loadUrl and a
			// curPage passed to the hosted activity as extras, and activityname, the class started
			// for that page.
			jsonArray = new JSONArray();
			JSONObject homejObject = new JSONObject();
			homejObject.put("title", "页面0");
			homejObject.put("loadUrl", "http://www.sina.com.cn/");
			homejObject.put("curPage", 0);
			homejObject.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject);
			JSONObject homejObject1 = new JSONObject();
			homejObject1.put("title", "页面1");
			homejObject1.put("loadUrl", "http://www.sina.com.cn/");
			homejObject1.put("curPage", 1);
			homejObject1.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject1);
			JSONObject homejObject2 = new JSONObject();
			homejObject2.put("title", "页面2");
			homejObject2.put("loadUrl", "http://www.sina.com.cn/");
			homejObject2.put("curPage", 2);
			homejObject2.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject2);
			JSONObject homejObject3 = new JSONObject();
			homejObject3.put("title", "页面3");
			homejObject3.put("loadUrl", "http://www.sina.com.cn/");
			homejObject3.put("curPage", 3);
			homejObject3.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject3);
			JSONObject homejObject4 = new JSONObject();
			homejObject4.put("title", "页面4");
			homejObject4.put("loadUrl", "http://www.sina.com.cn/");
			homejObject4.put("curPage", 4);
			homejObject4.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject4);
			JSONObject homejObject5 = new JSONObject();
			homejObject5.put("title", "页面5");
			homejObject5.put("loadUrl", "http://www.sina.com.cn/");
			homejObject5.put("curPage", 5);
			homejObject5.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject5);
			JSONObject homejObject6 = new JSONObject();
			homejObject6.put("title", "页面6");
			homejObject6.put("loadUrl", "http://www.sina.com.cn/");
			homejObject6.put("curPage", 6);
			homejObject6.put("activityname", "com.elbefen.medicalcenter.activity.WebActivity");
			jsonArray.put(homejObject6);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building discards the partial array and returns null.
			jsonArray = null;
		}
		return jsonArray;

	}

	/**
	 * findViewById
	 */
	private void getViewId() {
		viewPager = (ViewPager) findViewById(R.id.viewager);
		horizontalScrollView1 = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
		directionhead = (LinearLayout) findViewById(R.id.directionhead);

	}

	/**
	 * addlistener
	 */
	private void addListener() {
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 初始化视图
	 */
	private void InitViewPager() {
		listViewPages.clear();
		viewPager.removeAllViews(); // 清除所有视图
		viewPageadapter = new MyViewPagerAdapter(listViewPages, context);
		viewPager.setAdapter(viewPageadapter);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		if (pagecontent != null && pagecontent.length() > 0) {
			directionhead.removeAllViews();
			for (int i = 0; i < pagecontent.length(); i++) {
				try {
					JSONObject temp = pagecontent.getJSONObject(i);

					BorderTextView tView = new BorderTextView(context);
					// Only the first tab starts highlighted, matching the pager's initial page 0.
					if (i == 0) {
						// 被选中页签文字颜色
						tView.setTextColor(Color.parseColor(choosecolor));
					} else {
						// 未被选中页签文字颜色
						tView.setTextColor(Color.parseColor(nochoosecolor));
					}
					// length is the value DataDispose.dip2px returns for 25. Each tab is 4*length
					// wide and length tall, and only the first and last tabs get a length/4 outer
					// margin. For example, a length of 76 gives 304x76 tabs with 19-pixel edge
					// margins.
					int length = DataDispose.dip2px(context, 25);
					LinearLayout.LayoutParams tpars = new LinearLayout.LayoutParams(length * 4, length);
					tpars.weight = 1;
					if (i == 0) {
						tpars.leftMargin = length / 4;
					}
					if (i == (pagecontent.length() - 1)) {
						tpars.rightMargin = length / 4;
					}

					tView.setLayoutParams(tpars);
					tView.setTextSize(DataDispose.dip2px(context, 8));
					tView.setText(temp.getString("title"));
					tView.setGravity(Gravity.CENTER);
					tView.setSingleLine(true);
					// Each click listener keeps its loop index, so tapping tab i moves the pager
					// to page i.
					tView.setOnClickListener(new MyOnClickListener(i));
					directionhead.addView(tView);
					textlist.add(tView);

					// ViewPageAdapter 绑定内容
					Intent intent = new Intent();
					intent.putExtra("curPage", temp.getInt("curPage"));
					intent.putExtra("loadUrl", temp.getString("loadUrl"));
					intent.setClassName(getApplication(), temp.getString("activityname"));
					// Each child activity is started under its own id ending in i, and its
					// window's decor view becomes page i.
					View view00 = getLocalActivityManager()
							.startActivity("viewpageactivity01" + i, intent)
							.getDecorView();

					listViewPages.add(view00);

				} catch (Exception e) {
					// A failing entry is printed, and the loop moves on to the next one.
					e.printStackTrace();
				}
			}

		}

		// Pages were added to listViewPages after setAdapter, so the pager is told the data
		// changed.
		viewPageadapter.notifyDataSetChanged();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; false is returned for every key, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return false;
	}

	/**
	 * ViewPager事件通知跟随
	 * 
	 *
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int page) {
			// The strip scrolls by a fixed step of width/(pages-1) per index, using integer
			// division. With 7 pages and a 600-pixel-wide scroll view, the step is 100, so page 3
			// scrolls to 300.
			int distance = page
					* (horizontalScrollView1.getWidth() / (listViewPages.size() - 1));
			horizontalScrollView1.smoothScrollTo(distance, 0);
			// Every other tab is reset to the unselected color before the chosen one is
			// highlighted.
			for (int i = 0; i < textlist.size(); i++) {
				if (i != page) {
					textlist.get(i)
							.setTextColor(Color.parseColor(nochoosecolor));
				}
			}
			textlist.get(page)
					.setTextColor(Color.parseColor(choosecolor));
			// Broadcasts the new index as clickPage under the loadwebpage action, for any receiver
			// registered for that action.
			Intent intent1 = new Intent();
			intent1.setAction("com.elbefen.medicalcenter.loadwebpage");
			intent1.putExtra("clickPage", page);
			context.sendBroadcast(intent1);

		}

	}

	/**
	 * 页签OnCLick
	 * 
	 *
	 */
	public class MyOnClickListener implements android.view.View.OnClickListener {
		private int page = 0;

		public MyOnClickListener(int i) {
			page = i;
		}

		@Override
		public void onClick(View v) {
			// When this changes the current item, the pager calls onPageSelected, which does the
			// recoloring, scrolling and broadcast.
			viewPager.setCurrentItem(page);
		}

	}
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	}
	
	@Override
	public Resources getResources() {
		// Each call resets the Resources' configuration to Configuration defaults before returning
		// it, so values such as font scale follow the defaults rather than the device settings.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics() );
		return res;
	}

}
