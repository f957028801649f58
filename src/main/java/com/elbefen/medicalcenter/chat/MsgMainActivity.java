/*
 * Hosts two child activities, MsgListPage and ContactsPage, as the two pages of a ViewPager, with
 * a tab header and a sliding underline kept in step with the selected page. onCreate finds the
 * views, registers the broadcast receiver, then calls init, which builds the pages, tab listeners
 * and adapter. Tapping a tab label only moves the pager; the page-change listener then recolors
 * the labels and slides the underline between two offsets derived from the screen width. A
 * broadcast carrying the same "curpage" extra as the launching intent replays the underline
 * animation for the current page, and onDestroy unregisters the receiver.
 */
package com.elbefen.medicalcenter.chat;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.MyViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * As an ActivityGroup it can run whole activities through getLocalActivityManager and embed their
 * decor views, which is how both pager pages are built.
 */
public class MsgMainActivity extends ActivityGroup implements View.OnClickListener {

	private Context context = null;

	// 主界面切换块
	private LinearLayout directionhead = null;

	// 定义ViewPager对象
	private ViewPager viewPager = null;

	/**
	 * Underline under the selected tab; it is moved only by TranslateAnimation with fillAfter, so
	 * its layout position never changes and every offset is measured from its original left edge.
	 */
	private ImageView slideline = null;

	// 界面展示
	private List<View> listViewPages = null;

	// 顶部滑动条参数值
	private int screenWidth = 0;
	/**
	 * One sixth of the screen width, used as the underline width; with a 1080 px screen this gives
	 * 180, so the centered offset in the left half is (540 - 180) / 2 = 180 and in the right half
	 * 540 + 180 = 720.
	 */
	private int itemwidth = 0;

	// 接收信息
	private MyReceiver receiver = null;

	// 点击事件
	private List<TextView> textlist = null;

	// 页面参数
	private String choosecolor = "#2998ed";
	/**
	 * choosecolor paints the selected tab label and nochoosecolor all others.
	 */
	private String nochoosecolor = "#888888";

	/**
	 * Stays -1 until init copies the "curpage" extra of the launching intent; MyReceiver reacts
	 * only to broadcasts with an equal value.
	 */
	private int curpage = -1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);

		this.context = MsgMainActivity.this;

		// 获得组件ID
		getViewId();

		// 增加事件
		addListener();

		// 初始化
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {

		textlist = new ArrayList<TextView>();
		listViewPages = new ArrayList<View>();

		// 获取分辨率宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		itemwidth = screenWidth / 6;

		// The launching intent must carry extras, otherwise getExtras() is null here; if extras
		// exist but lack the key, getInt yields 0.
		this.curpage = this.getIntent().getExtras().getInt("curpage");

		TextView tv1 = (TextView) this.findViewById(R.id.mymessage);
		// The index given to each listener is the pager position, and textlist must be filled in
		// the same order because onPageSelected indexes it by page.
		tv1.setOnClickListener(new MyOnClickListener(0));
		textlist.add(tv1);

		TextView tv2 = (TextView) this.findViewById(R.id.newmessage);
		tv2.setOnClickListener(new MyOnClickListener(1));
		textlist.add(tv2);

		// 重设滑动条宽度
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.slideline
				.getLayoutParams();
		// Narrows the underline to itemwidth so the offsets computed below center it under each
		// half-width tab.
		lp.width = this.itemwidth;
		this.slideline.setLayoutParams(lp);

		try {
			Intent intent = new Intent();
			intent.setClassName(this.getApplication(),
					"com.elbefen.medicalcenter.chat.MsgListPage");
			// Starts the child activity under a fixed id and uses its decor view as page 0; if
			// this throws, the exception is printed and the page is not added, so the next page
			// would take index 0.
			View view00 = this
					.getLocalActivityManager()
					.startActivity("viewpageactivity010", intent).getDecorView();
			listViewPages.add(view00);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Intent intent1 = new Intent();
			intent1.setClassName(this.getApplication(),
					"com.elbefen.medicalcenter.chat.ContactsPage");
			View view01 = this
					.getLocalActivityManager()
					.startActivity("viewpageactivity011", intent1).getDecorView();
			listViewPages.add(view01);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 监听事件
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// 设置选项卡的Adapter
		MyViewPagerAdapter viewPageadapter = new MyViewPagerAdapter(
				listViewPages, context);
		viewPager.setAdapter(viewPageadapter);
		// Initial slide from 0 to the left-half center, e.g. 0 to 180 px on a 1080 px screen,
		// placing the underline under the first tab.
		Animation animation = new TranslateAnimation(0, (screenWidth / 2 - itemwidth)/2,0,0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		slideline.startAnimation(animation);
	}

	private void getViewId() {
		directionhead = (LinearLayout) this.findViewById(R.id.directionhead);

		viewPager = (ViewPager) this.findViewById(R.id.viewager);

		slideline = (ImageView) this.findViewById(R.id.slideline);
	}

	private void addListener() {
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.webactivity");
		this.registerReceiver(receiver, filter);
	}
	
	/**
	 * Ties a tab label to a fixed page index; the visual update is left to MyOnPageChangeListener,
	 * which fires once the pager changes page.
	 */
	public class MyOnClickListener implements View.OnClickListener {

		private int page = 0;

		public MyOnClickListener(int page) {
			this.page = page;
		}

		@Override
		public void onClick(View v) {

			viewPager.setCurrentItem(page);

		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * 页卡切换后
		 */
		public void onPageSelected(int page) {

			// Grays every label except the selected one, then the selected label gets the
			// highlight color.
			for (int i = 0; i < textlist.size(); i++) {
				if (i != page) {
					textlist.get(i).setTextColor(Color
							.parseColor(nochoosecolor));
				}
			}
			textlist.get(page).setTextColor(Color
					.parseColor(choosecolor));

			Animation animation = null;

			// Page 0 slides from the right-half center back to the left-half center and page 1 the
			// reverse, e.g. 720 to 180 and 180 to 720 px on a 1080 px screen; only indices 0 and 1
			// are handled, matching the two pages added in init.
			if (page == 0) {
				animation = new TranslateAnimation(screenWidth/2 + (screenWidth/2 - itemwidth)/2,
						(screenWidth/2 - itemwidth)/2, 0, 0);
			} else if (page == 1) {
				animation = new TranslateAnimation((screenWidth/2 - itemwidth)/2,screenWidth/2 + (screenWidth/2 - itemwidth)/2
						, 0, 0);
			}
			animation.setFillAfter(true);
			animation.setDuration(300);

			slideline.startAnimation(animation);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	@Override
	public void onClick(View v) {
		// Only a click on headLeft acts, closing the activity; any other id is ignored.
		switch (v.getId()) {
		case R.id.headLeft: {
			MsgMainActivity.this.finish();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// Returns false without calling super, so no default key handling such as finishing on
		// Back happens here and the event is reported as unhandled.
		Log.e("tag", "MsgActivity onKeyDown return falsel");
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in addListener.
		MsgMainActivity.this.unregisterReceiver(receiver);

		super.onDestroy();
	}

	private class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals(
						"com.elbefen.medicalcenter.webactivity")) {
					// Broadcasts for another "curpage" value are ignored, so only the instance
					// opened with the matching value reacts.
					int curpage = intent.getExtras().getInt("curpage");
					if (curpage == MsgMainActivity.this.curpage) {
						int page = viewPager.getCurrentItem();
						Animation animation = null;

						// Starts from 0 rather than the current offset, so the underline jumps to
						// the left edge and slides to the current tab's center: 0 to 180 px for
						// page 0, 0 to 720 px for page 1 on a 1080 px screen.
						if (page == 0) {
							animation = new TranslateAnimation(0,
									(screenWidth/2 - itemwidth)/2, 0, 0);
						} else if (page == 1) {
							animation = new TranslateAnimation(0,screenWidth/2 + (screenWidth/2 - itemwidth)/2
									, 0, 0);
						}
						animation.setFillAfter(true);
						animation.setDuration(300);
						slideline.startAnimation(animation);
					}
				}
			} catch (Exception e) {
				// Any exception here, such as a broadcast without extras, is printed and otherwise
				// ignored.
				e.printStackTrace();
			}

		}
	}
	

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
        // Each call overwrites the resource configuration with Configuration defaults, for example
        // a font scale of 1, so text sizes do not follow the system font-size setting.
        Configuration config=new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config,res.getDisplayMetrics() );
		return res;
	}
}
