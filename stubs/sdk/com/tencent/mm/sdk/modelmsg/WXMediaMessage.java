// Stand-in for the WeChat Open SDK's WXMediaMessage: the content of a WeChat share.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public final class WXMediaMessage {
	public String title;
	public String description;
	public IMediaObject mediaObject;
	private Bitmap thumb;

	public interface IMediaObject {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public final void setThumbImage(Bitmap thumb) {
		this.thumb = thumb;
	}
}
