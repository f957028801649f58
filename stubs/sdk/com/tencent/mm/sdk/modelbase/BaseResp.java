// Stand-in for the WeChat Open SDK's BaseResp: base of the WeChat app's response to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
}
