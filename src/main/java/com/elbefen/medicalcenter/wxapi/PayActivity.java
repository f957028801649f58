package com.elbefen.medicalcenter.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 微信支付
 * Stands in for the WeChat Pay billing service, which is not part of this build: the screen shows
 * the order Login_WebActivity passes (extra data, the checkpay reply) and always answers unpaid:
 * result extra action "fail", which Login_WebActivity reads as a failed payment.
 */
public class PayActivity extends Activity {

	private TextView titletext = null;
	private TextView product_detail = null;
	private Button goto_pay_btn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);

		titletext = (TextView) findViewById(R.id.titletext);
		product_detail = (TextView) findViewById(R.id.product_detail);
		goto_pay_btn = (Button) findViewById(R.id.goto_pay_btn);

		titletext.setText(title());
		String detail = "";
		try {
			JSONObject order = new JSONObject(getIntent().getExtras().getString("data"));
			Iterator<?> it = order.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				detail += key + ": " + order.getString(key) + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		product_detail.setText(detail + "\n支付服务暂不可用,订单未支付。");

		goto_pay_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payExit();
			}
		});
	}

	/** The pay service's name, shown as the title. */
	protected String title() {
		return "微信支付";
	}

	@Override
	public void onBackPressed() {
		payExit();
	}

	/**
	 * 未支付, 返回支付失败
	 */
	private void payExit() {
		Intent intent = new Intent();
		intent.putExtra("action", "fail");
		setResult(RESULT_OK, intent);
		finish();
	}
}
