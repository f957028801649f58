// Stand-in for the WeChat Open SDK's IWXAPIEventHandler: takes the WeChat app's response to a request.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onResp(BaseResp resp);
}
