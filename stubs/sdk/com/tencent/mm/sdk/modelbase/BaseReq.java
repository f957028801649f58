// Stand-in for the WeChat Open SDK's BaseReq: base of a request to the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
