/*
 * Plays a raw sound resource once through a fresh MediaPlayer. It does nothing when create returns
 * null, and the completion callback releases the player.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 播放声音
 */
public class PlayVoice {

	/**
	 * 播放raw资源中的声音，播完释放
	 */
	public static void playVoice_Res(Context context, int resId) {
		MediaPlayer player = MediaPlayer.create(context, resId);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
