/*
 * Parses the JSON in the "data" extra and adds an ArrangeLayout built from it to the content_ll
 * container. On destroy it calls onDestory on that layout, if one was made.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.elbefen.medicalcenter.R;

import org.json.JSONObject;

/**
 * 主页
 * MainActivity 内嵌的"index"页面: 把 UIData 的 body 按 ArrangeLayout 排布, 与头部和底部相同,
 * 放在可滚动的界面中。
 */
public class HomeActivity extends Activity {

	private LinearLayout homelayout = null;
	private ArrangeLayout bodyArrangeLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		homelayout = (LinearLayout) findViewById(R.id.content_ll);

		// 与头部和底部一样由 MainActivity 的界面构建, 点击事件交给 MainActivity 处理
		Context context = getParent() != null ? getParent() : this;
		try {
			// A missing extra or bad JSON lands in the catch below, so the page stays empty and
			// bodyArrangeLayout stays null.
			JSONObject body = new JSONObject(getIntent().getExtras().getString("data"));
			bodyArrangeLayout = new ArrangeLayout(context, body);
			homelayout.addView(bodyArrangeLayout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (bodyArrangeLayout != null) {
			bodyArrangeLayout.onDestory();
		}
		super.onDestroy();
	}
}
