// Stand-in for the WeChat Open SDK's WXMediaMessage: the content of a WeChat share.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public final class WXMediaMessage {
	public String title;
	public String description;

	public interface IMediaObject {
	}

	/** Nothing is sent to WeChat, so the object and the thumb are not kept. */
	public WXMediaMessage(IMediaObject mediaObject) {
	}

	public final void setThumbImage(Bitmap thumb) {
	}
}
