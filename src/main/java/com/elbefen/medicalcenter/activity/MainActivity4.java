package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A tab page of TabHostFrameActivity, started by the class name it gives: shows the title of the
 * entry handed to it as JSON under "content" on that entry's bgcolor.
 */
public class MainActivity4 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		try {
			JSONObject content = new JSONObject(getIntent().getStringExtra("content"));
			title.setText(content.optString("title"));
			title.setBackgroundColor(Color.parseColor(content.optString("bgcolor", "#ffffff")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(title);
	}
}
