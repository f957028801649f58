/*
 * Handles two broadcasts. A push message passes its data string to the app's message handler. A
 * push-channel id is saved to the default preferences under "boardcastid" and also kept in
 * ApplicationApp.boardcastId. Any exception inside, such as a missing action or missing extras, is
 * printed and dropped.
 */
package com.elbefen.medicalcenter.pushmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;

/**
 * 推送消息接收
 * MessageService 收到推送后发出 "com.elbefen.medicalcenter.pushmessage"(extra data, 如
 * ["new","mid"]), 交给 MsgDispose 处理; 注册推送通道后发出 "com.elbefen.pushserver.boardcastid",
 * 把 boardcastid 保存到默认设置中供登录使用。
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals("com.elbefen.medicalcenter.pushmessage")) {
				String data = intent.getExtras().getString("data");
				Log.i(ApplicationApp.TAG, "pushmessage data=" + data);
				ApplicationApp.msgDispose.setMsgIdFromBroadCast(data);
			} else if (intent.getAction().equals("com.elbefen.pushserver.boardcastid")) {
				String boardcastid = intent.getExtras().getString("boardcastid");
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				editor.putString("boardcastid", boardcastid);
				// commit writes synchronously, so the id is stored before the static field is set.
				editor.commit();
				ApplicationApp.boardcastId = boardcastid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
