package com.elbefen.medicalcenter.zhifubao;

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
 * 支付宝支付
 * Stands in for the Alipay billing service, which is not part of this build: the screen shows the
 * order Login_WebActivity passes (extra data, the checkpay reply) and always answers unpaid:
 * result extra action "fail", which Login_WebActivity reads as a failed payment.
 */
public class ZhiFuBaoPayActivity extends Activity {

	private TextView titletext = null;
	private TextView product_detail = null;
	private Button pay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main);

		titletext = (TextView) findViewById(R.id.titletext);
		product_detail = (TextView) findViewById(R.id.product_detail);
		pay = (Button) findViewById(R.id.pay);

		titletext.setText("支付宝支付");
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

		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payExit();
			}
		});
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
