/*
 * Posts status-bar notifications through the NotificationManager taken when the object is built.
 * Each notification for a package opens that package's launch activity when tapped, and both its
 * id and its PendingIntent request code come from the package name's hashCode.
 */
package com.elbefen.mynciclib.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 通知栏
 */
public class NotificationCenter {
	private Context context;
	private NotificationManager manager;

	public NotificationCenter(Context context) {
		this.context = context;
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 为包名为packageName的应用发出通知，点击时打开该应用
	 */
	public void OtherAppNotification(String packageName, String title,
			String content) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		// Without a launch intent the notification still posts, but its empty Intent has no target
		// to open.
		if (intent == null)
			intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code and notification id are both the package name's hash, and
		// FLAG_UPDATE_CURRENT refreshes the pending intent, so a new message for the same package
		// replaces the earlier notification instead of adding one.
		PendingIntent pi = PendingIntent.getActivity(context,
				packageName.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = context.getApplicationInfo().icon;
		// An icon of 0 means the app has none, and a notification cannot be shown without a small
		// icon, so a system chat icon is used.
		if (icon == 0)
			icon = android.R.drawable.stat_notify_chat;
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon).setContentTitle(title)
				.setContentText(content).setTicker(content)
				.setContentIntent(pi).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setWhen(System.currentTimeMillis()).build();
		manager.notify(packageName.hashCode(), notification);
	}
}
