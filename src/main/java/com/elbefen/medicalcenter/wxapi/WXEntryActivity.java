package com.elbefen.medicalcenter.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调
 * The activity the WeChat app calls back after Login_WebActivity's sign-in request (SendAuth).
 * A successful sign-in is broadcast as "com.elbefen.medicalcenter.wxlogin" (action "wxlogin",
 * url = the access-token request on api.weixin.qq.com for the response's code); then it closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";
	private static final String APP_SECRET = "WX_APP_SECRET_PLACEHOLDER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);
		api.registerApp(APP_ID);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent("com.elbefen.medicalcenter.wxlogin");
			intent.setPackage(getPackageName());
			intent.putExtra("action", "wxlogin");
			intent.putExtra("url", "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID
					+ "&secret=" + APP_SECRET + "&code=" + ((SendAuth.Resp) resp).code
					+ "&grant_type=authorization_code");
			sendBroadcast(intent);
		}
		finish();
	}
}
