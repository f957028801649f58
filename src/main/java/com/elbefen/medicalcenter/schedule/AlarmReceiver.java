package com.elbefen.medicalcenter.schedule;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alert AlarmManager fires at an alarm's time: starts the ring and opens
 * AlarmAlertFullScreen, then sets the next alert. Also cancels a snooze from its notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Alarms.CANCEL_SNOOZE.equals(action)) {
			int id = intent.getIntExtra("alarm_id", -1);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(id);
			Alarms.cancelSnooze(context, id);
			return;
		}
		Alarm alarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		if (alarm == null) {
			Alarms.setNextAlert(context);
			return;
		}
		// A snoozed alarm rings now; its snooze is over.
		Alarms.cancelSnooze(context, alarm.id);

		Intent ring = new Intent(Alarms.ALARM_ALERT_ACTION);
		ring.setClass(context, AlarmRingService.class);
		ring.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
		context.startService(ring);

		Intent alert = new Intent(context, AlarmAlertFullScreen.class);
		alert.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(alert);
	}
}
