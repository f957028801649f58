package com.elbefen.medicalcenter.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调
 * The activity the WeChat app calls back after Login_WebActivity's sign-in request (SendAuth);
 * a successful sign-in would be broadcast as "com.elbefen.medicalcenter.wxlogin" (action
 * "wxlogin", url = the access-token request on api.weixin.qq.com). The WeChat stand-in has no
 * WeChat app behind it and hands this activity no response, so it registers and closes without
 * broadcasting.
 */
public class WXEntryActivity extends Activity {

	private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
		finish();
	}
}
