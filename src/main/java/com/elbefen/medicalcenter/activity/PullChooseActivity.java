/*
 * Pull-down menu shown over MainActivity and placed just under its menu bar using
 * MainActivity.menulayoutMarginTop. Sign-out, about, share and exit are not handled here: each
 * puts an "action" extra on the launching intent and returns it with result code 2 for the caller
 * to act on. Sign-in and the QR scanner instead start their activities directly. Any touch that
 * reaches the activity, onPause or onStop closes the menu, so it never stays open behind another
 * screen; ShareSDK is started in onCreate and stopped in onDestroy.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;

public class PullChooseActivity extends Activity {
	private Context context = null;
	private RelativeLayout menulayout = null;
	private LinearLayout choose2 = null;
	private LinearLayout choose3 = null;
	private LinearLayout choose4 = null;
	private LinearLayout choose5 = null;
	private LinearLayout choose6 = null;
	private TextView chooselogout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pullchoose);
		init();
		// 分享
		ShareSDK.initSDK(this);
	}

	private void init() {
		context = this;
		menulayout = (RelativeLayout) findViewById(R.id.menulayout);
		choose2 = (LinearLayout) findViewById(R.id.choose_2);
		choose3 = (LinearLayout) findViewById(R.id.choose_3);
		choose4 = (LinearLayout) findViewById(R.id.choose_4);
		choose5 = (LinearLayout) findViewById(R.id.choose_5);
		choose6 = (LinearLayout) findViewById(R.id.choose_6);
		chooselogout = (TextView) findViewById(R.id.chooselogout);
		// A selfId of -1 is treated as signed out, so the same entry reads as log-in or log-out;
		// the click handler below applies the same test to choose its action.
		if(ApplicationApp.selfId==-1){
			chooselogout.setText("登    录");
		}else{
			chooselogout.setText("注    销");
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menulayout.getLayoutParams();
		// Lines the menu up 2 px above the top margin stored by MainActivity, so it sits directly
		// under that screen's bar.
		lp.topMargin = MainActivity.menulayoutMarginTop - 2;
		menulayout.setLayoutParams(lp);
		choose2.setOnClickListener(new OnClickListener() {// 登录、注销
			
			@Override
			public void onClick(View arg0) {
				if(ApplicationApp.selfId==-1){
					// When signed out, this opens the login page directly instead of returning a
					// result to the caller.
					MainActivity.startLogin_WebActivity(context, "", -1, "", false, "", false);
					finish();
				}
				else{
					Bundle bundle = new Bundle();
					bundle.putString("action", "logout");
					setResult(2, getIntent().putExtras(bundle));
					finish();
				}
			}
		});
		choose3.setOnClickListener(new OnClickListener() {// 关于
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "about");
				setResult(2, getIntent().putExtras(bundle));
				finish();
			}
		});
		choose4.setOnClickListener(new OnClickListener() {// 二维码
			
			@Override
			public void onClick(View arg0) {
				Intent rqintent = new Intent();
				rqintent.setClass(context, ScanCodeActivity.class);
				context.startActivity(rqintent);
				finish();
			}
		});
		choose5.setOnClickListener(new OnClickListener() {// 分享
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "share");
				setResult(2, getIntent().putExtras(bundle));
				finish();
			}
		});
		choose6.setOnClickListener(new OnClickListener() {// 退出
			
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("action", "exit");
				setResult(2, getIntent().putExtras(bundle));
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed arrive here, so tapping outside the menu items
		// dismisses the menu.
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		// Closing on pause as well as on stop means the menu is gone by the time the caller
		// resumes.
		finish();
		super.onPause();
	}

	@Override
	protected void onStop() {
		finish();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}
		
	// 防止用户设置字体大小
	@Override
	public Resources getResources() {
		// Resets the configuration to defaults on each call, so the system font size setting is
		// ignored.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
