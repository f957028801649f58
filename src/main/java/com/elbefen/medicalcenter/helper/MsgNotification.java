/*
 * Posts or clears the unread-message notification using counts from the MsgGroupList table. The
 * constructor stores the NotificationManager and one shared Notification in ApplicationApp
 * statics. It must therefore run before addMsgNotificaction, which reuses that Notification for
 * every update.
 */
package com.elbefen.medicalcenter.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.chat.MsgSendPage;

public class MsgNotification {
	public MsgNotification(Context context) {

		ApplicationApp.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ApplicationApp.msgnotification = new Notification();

		// 设置状态栏内的小图标
		ApplicationApp.msgnotification.icon = R.drawable.ic_launcher;

	}	

    public static  void  AddNotification(String t, String c){

    }
	/**
	 * Cancels all notifications, sums the current account's unread counts, and finds the group
	 * with the newest message. With a nonzero total, the notification opens MsgSendPage for that
	 * group. Otherwise the notification last posted under msgID is cancelled. Failures, including
	 * a manager that was never set, are only logged.
	 */
	public void addMsgNotificaction(String content)
	{
		try
		{
			// 移除之前的通知 
			ApplicationApp.nm.cancelAll();
			// 设置默认的提示音
			ApplicationApp.msgnotification.defaults = Notification.DEFAULT_SOUND;
			// 设置时间 
			ApplicationApp.msgnotification.when = System.currentTimeMillis();

			// 单引号转义，避免拼接进 SQL 时出错
			String accountName = String.valueOf(ApplicationApp.accountName).replace("'", "''");

			String sql1 = "select sum(unreadcount) as count,usergroupid from MsgGroupList where username='" + accountName + "' and unreadcount!=0";

			Cursor c = ApplicationApp.mamsDB.querySQL(sql1);
			int count = 0;
			if(c.moveToFirst()) {
				count = c.getInt(c.getColumnIndex("count"));

			}
			c.close();


			
			String sql = "select id,usergroupid from MsgGroupList where username='" + accountName + "' and unreadcount!=0 order by lastmessagetime desc limit 1";

			Cursor c1 = ApplicationApp.mamsDB.querySQL(sql);


			if (count != 0 && c1.moveToFirst()) {
				ApplicationApp.msgnotification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent(ApplicationApp.context,
						MsgSendPage.class);
				Bundle bundle = new Bundle();
				// The row id becomes the notification id, so later updates and the cancel branch
				// address this same notification.
				ApplicationApp.msgID = c1.getInt(c1.getColumnIndex("id"));
				bundle.putString("sendgroup", c1.getString(c1.getColumnIndex("usergroupid")));

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				intent.putExtras(bundle);
				// The request code is the current time modulo 100, so it runs from 0 to 99.
				// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
				PendingIntent pendingIntent = PendingIntent.getActivity(
                        ApplicationApp.context, (int) (System.currentTimeMillis() % 100), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				ApplicationApp.msgnotification.contentIntent = pendingIntent;
				ApplicationApp.msgnotification
						.setLatestEventInfo(
                                ApplicationApp.context,
								"新消息提示",
								"你有" + count + "条未读消息",
								pendingIntent);
                // With preview on, the ticker shows the new message text; otherwise it repeats the
                // unread total.
                if(ApplicationApp.topmsgpreview){
                    ApplicationApp.msgnotification.tickerText = content;
                }else{
                    ApplicationApp.msgnotification.tickerText = "你有"+ count+ "条未读消息";
                }

				ApplicationApp.nm.notify(ApplicationApp.msgID, ApplicationApp.msgnotification);
			} else {
				ApplicationApp.nm.cancel(ApplicationApp.msgID);
			}

			c1.close();

		}catch (Exception e){
			e.printStackTrace();
			Log.e(ApplicationApp.TAG, "MsgNotification addMsgNotificaction exception e");
		}
	}
}
