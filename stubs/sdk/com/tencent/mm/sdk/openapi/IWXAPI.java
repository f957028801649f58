// Stand-in for the WeChat Open SDK's IWXAPI: the app's handle on the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Hands the WeChat app's response in the intent to the handler; false when it holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
