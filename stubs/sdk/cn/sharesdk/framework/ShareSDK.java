// Stand-in for ShareSDK's ShareSDK entry point: hands out the QQ platform, whose shares never succeed.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** The QQ platform for QQ.NAME, null for any other name. */
	public static Platform getPlatform(Context context, String name) {
		if (QQ.NAME.equals(name))
			return new QQ(context);
		return null;
	}
}
