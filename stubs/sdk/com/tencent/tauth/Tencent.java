// Stand-in for the Tencent QQ Open SDK's Tencent: the QQ client is not on this machine, so every sign-in and user-info request ends in onError on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
	/** errorCode of the UiError every sign-in ends with. */
	public static final int ERROR_QQ_NOT_INSTALLED = -1;
	public static final String MESSAGE_QQ_NOT_INSTALLED = "QQ客户端未安装";

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Starts no sign-in: the listener gets onError (QQ client not installed); returns -1. */
	public int login(Activity activity, String scope, IUiListener listener) {
		reportNotInstalled(listener);
		return -1;
	}

	/** Asks for the signed-in user's info; with no QQ client the listener gets onError (QQ client not installed). */
	public void getUserInfo(String accessToken, String openId, IUiListener listener) {
		reportNotInstalled(listener);
	}

	/** No QQ client ran, so there is no result to hand over: the listener gets onError (QQ client not installed). */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		reportNotInstalled(listener);
		return true;
	}

	private static void reportNotInstalled(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, MESSAGE_QQ_NOT_INSTALLED));
			}
		});
	}
}
