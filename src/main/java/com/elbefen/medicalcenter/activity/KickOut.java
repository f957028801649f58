/*
 * Shows a fixed logout title and a message with the reason from the kickout_con extra. The only
 * button closes the screen.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;

/**
 * 强制下线提示
 * CheckData.intoKickOut 在注销后打开本界面, 显示服务器结束登录的原因(extra kickout_con)。
 */
public class KickOut extends Activity {

	private TextView kickout_title = null;
	private TextView kickout_content = null;
	private Button kickout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kickout);

		kickout_title = (TextView) findViewById(R.id.kickout_title);
		kickout_content = (TextView) findViewById(R.id.kickout_content);
		kickout = (Button) findViewById(R.id.kickout);

		kickout_title.setText("下线通知");
		// Starts empty: if the intent has no extras, getExtras() returns null, the lookup throws
		// and is swallowed, and the message shows no reason.
		String con = "";
		try {
			con = getIntent().getExtras().getString("kickout_con");
		} catch (Exception e) {
		}
		kickout_content.setText("您已被迫下线: " + con + "\n请重新登录!");

		kickout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this notice; no other screen is opened from here.
				finish();
			}
		});
	}
}
