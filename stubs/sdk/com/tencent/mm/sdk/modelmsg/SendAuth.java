// Stand-in for the WeChat Open SDK's SendAuth: the WeChat sign-in request and its response.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		public Req() {
		}
	}

	public static class Resp extends BaseResp {
		/** The code the access-token request exchanges. */
		public String code;
	}
}
