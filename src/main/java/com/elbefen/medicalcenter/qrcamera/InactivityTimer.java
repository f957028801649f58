/*
 * Finishes the activity after five minutes with no onActivity call. The constructor starts the
 * timer, each onActivity restarts it, and shutdown cancels it so the activity is not finished
 * later.
 */
package com.elbefen.medicalcenter.qrcamera;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码页面长时间无操作（没有扫到码）时关闭页面
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/**
	 * 有操作：重新计时
	 */
	public void onActivity() {
		// Removing the old task first keeps only one finish pending.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}

}
