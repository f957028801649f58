/*
 * Loops the ring of a due alarm on the alarm stream and repeats its vibration, started by
 * AlarmReceiver with the Alarm parcelled in the intent. onStartCommand first calls stop so that a
 * later alarm replaces the one still ringing, then play sets up the player and vibrator.
 * mMediaPlayer is shared by play, stop and the error listener, and each of them sets it to null
 * after releasing it. onDestroy calls stop, so stopping the service ends both sound and vibration.
 */
package com.elbefen.medicalcenter.schedule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;

/**
 * The ring of an alarm that is due (action com.elbefen.medicalcenter.schedule.ALARM_ALERT):
 * plays the ring chosen for it (alertList path&lt;oid&gt;; the app's alarm sound without one; none
 * for "client", the silent choice) and vibrates if it should, both until the alert screen stops
 * the service on dismiss or snooze.
 */
public class AlarmRingService extends Service {

	/**
	 * The pattern waits 500 ms and then vibrates 500 ms; play passes repeat index 0, so it loops
	 * until mVibrator.cancel().
	 */
	private static final long[] VIBRATE_PATTERN = new long[] { 500, 500 };

	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can restart a sticky service with a null intent; with no alarm there is
		// nothing to ring, so the service ends.
		Alarm alarm = intent == null ? null
				: (Alarm) intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		if (alarm == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// This releases any player and vibration left from an earlier alarm before the new ones
		// start.
		stop();
		play(alarm);
		return START_STICKY;
	}

	private void play(Alarm alarm) {
		// The ring choice is stored under the alarm's server id; with no entry, the empty default
		// falls through to the app's own sound below.
		String path = ApplicationApp.Alertpreferences.getString("path" + alarm.oid, "");
		if (!path.equals("client")) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("schedule", "AlarmRingService ring error " + what);
					mp.reset();
					mp.release();
					mMediaPlayer = null;
					return true;
				}
			});
			try {
				// An empty or one-character path uses R.raw.alarm.
				if (path.length() > 1) {
					mMediaPlayer.setDataSource(this, Uri.parse(path));
				} else {
					mMediaPlayer.setDataSource(this,
							Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm));
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				Log.e("schedule", "AlarmRingService cannot play " + path, e);
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		if (alarm.vibrate) {
			mVibrator.vibrate(VIBRATE_PATTERN, 0);
		}
	}

	private void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mVibrator.cancel();
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
