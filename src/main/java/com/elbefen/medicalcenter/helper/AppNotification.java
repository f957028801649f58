/*
 * Posts status-bar notifications and plays a vibration pattern through the system services of the
 * context given at construction, and each call to notification posts a new notification under a
 * fresh ID.
 */
package com.elbefen.medicalcenter.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.elbefen.medicalcenter.R;

public class AppNotification
{
	private Context context = null;

	// 声明所使用到的变量
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;
	/**
	 * Starts at 1 and rises after each post, so successive notifications get distinct IDs and
	 * stack instead of replacing one another.
	 */
	private int messageNotificationID = 1;

	public AppNotification(Context context)
	{
		this.context = context;
		// 获取通知服务
		messageNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 发送通知
	public void notification(String title, String content)
	{
		// 创建一个新的通知对象
		messageNotification = new Notification();
		// 配置通知对象属性
		messageNotification.icon = R.drawable.ic_launcher;
		messageNotification.tickerText = "新消息";
		// 发出默认通知
		messageNotification.defaults = Notification.DEFAULT_SOUND;

		// 配置通知
		messageNotification.setLatestEventInfo(context, title, content, null);
		// 用通知服务发送通知
		messageNotificationManager.notify(this.messageNotificationID, messageNotification);
		// 维护通知数量
		this.messageNotificationID++;
	}

	/**
	 * The pattern below runs once and lasts about 3.6 seconds in all: 800 plus 1000 plus 800 plus
	 * 1000 ms.
	 */
	public void vibrate()
	{
		// ^^^^^^^^^^^^^^^^^^^震动效果部分^^^^^^^^^^^^^^^^^^^^^^^
		// 获取震动服务
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// pattern为一个以逗号分隔的数字数组
		// 第一项为等待（即静止）时间
		// 第二项为震动持续时间
		// 第三项为等待时间，以此类推
		// 例如，延时800ms，震动1000ms之后等待800ms，
		// 再次震动1000ms之后，以此类推
		long pattern[] =
		{ 800, 1000, 800, 1000 };
		// 参数为所设置的震动模式，-1表示播放一次
		vibrator.vibrate(pattern, -1);

	}

}
