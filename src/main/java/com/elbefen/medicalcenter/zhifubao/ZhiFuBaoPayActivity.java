package com.elbefen.medicalcenter.zhifubao;

import com.elbefen.medicalcenter.wxapi.PayActivity;

/**
 * 支付宝支付
 * Stands in for the Alipay billing service, which is not part of this build: the same screen as the
 * WeChat Pay stand-in, showing the order and always answering unpaid.
 */
public class ZhiFuBaoPayActivity extends PayActivity {

	@Override
	protected String title() {
		return "支付宝支付";
	}
}
