// Stand-in for ShareSDK's Platform: no platform client is on this machine, so every share ends in onError on the main thread.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public abstract class Platform {
	/** The action a share reports to its listener. */
	public static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Shares nothing: the listener gets onError, the platform's client not being installed. */
	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, ACTION_SHARE, new Throwable(getName() + "客户端未安装"));
			}
		});
	}

	/** What a share would send; nothing is sent, so nothing is kept. */
	public static class ShareParams {

		public ShareParams() {
		}

		public void setTitleUrl(String titleUrl) {
		}

		public void setTitle(String title) {
		}

		public void setText(String text) {
		}

		public void setImageData(Bitmap imageData) {
		}

		public void setImageUrl(String imageUrl) {
		}
	}
}
