/*
 * A share-result listener that turns each outcome (success, an error with its message, or cancel)
 * into a toast. show posts every toast to the main looper, so the callbacks can arrive on any
 * thread.
 */
package com.elbefen.medicalcenter.qqsharesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elbefen.medicalcenter.ApplicationApp;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * QQ分享回调
 * 分享结果以提示显示在主线程上。
 */
public class ShareForQQ implements PlatformActionListener {

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context is not kept.
	 */
	public ShareForQQ(Context context) {
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		show("分享成功!");
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// A null throwable gives the failure text with nothing after it.
		show("分享失败: " + (t == null ? "" : t.getMessage()));
	}

	@Override
	public void onCancel(Platform platform, int action) {
		show("取消分享");
	}

	private void show(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ApplicationApp.toastShow(text);
			}
		});
	}
}
