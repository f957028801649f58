package com.elbefen.medicalcenter.schedule;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The alarm store (table alarms of ApplicationApp.mamsDB) and its scheduler: the next enabled
 * alarm, or a snoozed one, is set with AlarmManager to fire AlarmReceiver.
 */
public class Alarms {

	/** AlarmReceiver's action for an alarm that is due. */
	public static final String ALARM_FIRE_ACTION = "com.elbefen.medicalcenter.schedule.ALARM_FIRE";
	/** The ring service's action. */
	public static final String ALARM_ALERT_ACTION = "com.elbefen.medicalcenter.schedule.ALARM_ALERT";
	public static final String CANCEL_SNOOZE = "com.elbefen.medicalcenter.schedule.cancel_snooze";
	public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";

	private static final String PREFERENCES = "AlarmClock";
	private static final String PREF_SNOOZE_ID = "snooze_id";
	private static final String PREF_SNOOZE_TIME = "snooze_time";

	public static final SimpleDateFormat ALARMFORMAT = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	public static Calendar cal = Calendar.getInstance();

	/** All alarms, by time of day. */
	public static List<Alarm> getAlarms() {
		List<Alarm> alarms = new ArrayList<Alarm>();
		Cursor c = ApplicationApp.db.query("alarms", null, null, null, null, null,
				"hour, minutes, _id");
		try {
			while (c.moveToNext()) {
				alarms.add(new Alarm(c));
			}
		} finally {
			c.close();
		}
		return alarms;
	}

	/** The alarm with row id alarmId, null if there is none. */
	public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
		Cursor c = ApplicationApp.db.query("alarms", null, "_id=?",
				new String[] { String.valueOf(alarmId) }, null, null, null);
		try {
			return c.moveToFirst() ? new Alarm(c) : null;
		} finally {
			c.close();
		}
	}

	private static ContentValues createContentValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("oid", alarm.oid);
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("daysofweek", alarm.daysOfWeek.getCoded());
		values.put("repeattype", alarm.repeatType);
		values.put("repeatday", alarm.repeatDay);
		values.put("repeatmonth", alarm.repeatMonth);
		values.put("starttime", alarm.startTime);
		values.put("endtime", alarm.endTime);
		values.put("vibrate", alarm.vibrate ? 1 : 0);
		values.put("message", alarm.label);
		values.put("alert", alarm.alert == null ? "" : alarm.alert.toString());
		values.put("creator", alarm.creator);
		return values;
	}

	/** Stores the alarms the server sent and sets the next alert. */
	public static void addMultAlarm(Context context, ArrayList<Alarm> alarms) {
		ApplicationApp.db.beginTransaction();
		try {
			for (Alarm alarm : alarms) {
				alarm.id = (int) ApplicationApp.db.insert("alarms", null,
						createContentValues(alarm));
			}
			ApplicationApp.db.setTransactionSuccessful();
		} finally {
			ApplicationApp.db.endTransaction();
		}
		setNextAlert(context);
	}

	/**
	 * Turns alarm id on or off. The choice is also kept under its server id, so that the next
	 * download keeps it.
	 */
	public static void enableAlarm(String reason, Context context, int id, boolean enabled) {
		Log.v("schedule", "enableAlarm " + id + " " + enabled + " (" + reason + ")");
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? 1 : 0);
		ApplicationApp.db.update("alarms", values, "_id=?", new String[] { String.valueOf(id) });
		Alarm alarm = getAlarm(context.getContentResolver(), id);
		if (alarm != null && alarm.oid != 0) {
			ApplicationApp.Alertpreferences.edit().putInt("enable" + alarm.oid, enabled ? 1 : 0)
					.commit();
		}
		if (!enabled && getSnoozeId(context) == id) {
			clearSnooze(context);
		}
		setNextAlert(context);
	}

	/**
	 * Deletes alarm alarmId: on the server when it is stored there (then the alarms are loaded
	 * again from it), otherwise here. The screen that asked is closed afterwards.
	 */
	public static void deleteServerAlarm(final Context context, final int alarmId) {
		new Thread(new Runnable() {
			public void run() {
				Alarm alarm = getAlarm(context.getContentResolver(), alarmId);
				if (alarm != null && alarm.oid != 0) {
					InteractionAlarms interaction = new InteractionAlarms(context);
					interaction.deleteAlarm(alarm.oid);
					interaction.downMyAlarms();
				} else {
					deleteAllAlarm(context, new String[] { String.valueOf(alarmId) });
					setNextAlert(context);
					sendReload(context);
				}
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							((Activity) context).finish();
						}
					});
				}
			}
		}).start();
	}

	/** Deletes the alarms with these row ids. */
	public static void deleteAllAlarm(Context context, String[] alarmIds) {
		int snoozeId = getSnoozeId(context);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String alarmId : alarmIds) {
			ApplicationApp.db.delete("alarms", "_id=?", new String[] { alarmId });
			if (String.valueOf(snoozeId).equals(alarmId)) {
				clearSnooze(context);
				nm.cancel(snoozeId);
			}
		}
	}

	/**
	 * Whether a one-time alarm stays on: it does while its time (start date at hour:minutes) is
	 * still to come and it is enabled.
	 */
	public static boolean isOutOfPeriod(Alarm alarm) {
		return alarm.enabled && onceTime(alarm) > System.currentTimeMillis();
	}

	public static void saveSnoozeAlert(Context context, int id, long time) {
		SharedPreferences.Editor ed = context.getSharedPreferences(PREFERENCES, 0).edit();
		ed.putInt(PREF_SNOOZE_ID, id);
		ed.putLong(PREF_SNOOZE_TIME, time);
		ed.commit();
		setNextAlert(context);
	}

	/** Forgets the snooze of alarm id, if that is the one snoozed, and sets the next alert. */
	static void cancelSnooze(Context context, int id) {
		if (getSnoozeId(context) == id) {
			clearSnooze(context);
		}
		setNextAlert(context);
	}

	private static int getSnoozeId(Context context) {
		return context.getSharedPreferences(PREFERENCES, 0).getInt(PREF_SNOOZE_ID, -1);
	}

	private static void clearSnooze(Context context) {
		SharedPreferences.Editor ed = context.getSharedPreferences(PREFERENCES, 0).edit();
		ed.remove(PREF_SNOOZE_ID);
		ed.remove(PREF_SNOOZE_TIME);
		ed.commit();
	}

	/**
	 * Sets AlarmManager for the alarm due first: a snoozed one, else the next time of any
	 * enabled alarm. With none, no alert is set.
	 */
	public static void setNextAlert(Context context) {
		long now = System.currentTimeMillis();
		Alarm next = null;
		long nextTime = -1;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
		if (snoozeId != -1) {
			Alarm snoozed = getAlarm(context.getContentResolver(), snoozeId);
			long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, 0);
			if (snoozed != null && snoozed.enabled && snoozeTime > now) {
				next = snoozed;
				nextTime = snoozeTime;
			} else {
				clearSnooze(context);
			}
		}
		for (Alarm alarm : getAlarms()) {
			if (!alarm.enabled) {
				continue;
			}
			long time = calculateAlarm(alarm, now);
			if (time != -1 && (nextTime == -1 || time < nextTime)) {
				next = alarm;
				nextTime = time;
			}
		}
		if (next == null) {
			disableAlert(context);
		} else {
			enableAlert(context, next, nextTime);
		}
	}

	private static void enableAlert(Context context, Alarm alarm, long atTimeInMillis) {
		Log.v("schedule", "next alert " + alarm.id + " at " + atTimeInMillis);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setExact(AlarmManager.RTC_WAKEUP, atTimeInMillis, alertIntent(context, alarm));
	}

	/** Cancels the alert AlarmManager holds. */
	public static void disableAlert(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alertIntent(context, null));
	}

	private static PendingIntent alertIntent(Context context, Alarm alarm) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ALARM_FIRE_ACTION);
		if (alarm != null) {
			intent.putExtra(ALARM_INTENT_EXTRA, alarm);
		}
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The first time after now that alarm rings, -1 if it rings no more: once on its start date,
	 * every day, on the days of the week it has, on day repeatDay of each month, or on
	 * repeatMonth/repeatDay each year; never before its start date or after its end date.
	 */
	static long calculateAlarm(Alarm alarm, long now) {
		if (!isRepeating(alarm)) {
			long time = onceTime(alarm);
			return time > now ? time : -1;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		Calendar start = parseDate(alarm.startTime);
		if (start != null && start.getTimeInMillis() > now) {
			day.setTimeInMillis(start.getTimeInMillis());
		}
		Calendar end = parseDate(alarm.endTime);
		day.set(Calendar.HOUR_OF_DAY, alarm.hour);
		day.set(Calendar.MINUTE, alarm.minutes);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// A yearly alarm on 29 February finds its day within four years.
		for (int i = 0; i < 366 * 4 + 1; i++) {
			if (end != null && day.getTimeInMillis() >= end.getTimeInMillis() + 24 * 3600 * 1000L) {
				return -1;
			}
			if (day.getTimeInMillis() > now && ringsOn(alarm, day)) {
				return day.getTimeInMillis();
			}
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return -1;
	}

	private static boolean isRepeating(Alarm alarm) {
		return alarm.repeatDay > 0 || alarm.daysOfWeek.isRepeatSet() || "day".equals(alarm.repeatType);
	}

	private static boolean ringsOn(Alarm alarm, Calendar day) {
		if (alarm.repeatDay > 0 && alarm.repeatMonth > 0) {
			return day.get(Calendar.MONTH) + 1 == alarm.repeatMonth
					&& day.get(Calendar.DAY_OF_MONTH) == alarm.repeatDay;
		}
		if (alarm.repeatDay > 0) {
			return day.get(Calendar.DAY_OF_MONTH) == alarm.repeatDay;
		}
		if (alarm.daysOfWeek.isRepeatSet()) {
			return alarm.daysOfWeek.isSetOn(day);
		}
		return true;
	}

	/** A one-time alarm's time: its start date (today without one) at hour:minutes. */
	private static long onceTime(Alarm alarm) {
		Calendar c = parseDate(alarm.startTime);
		if (c == null) {
			c = Calendar.getInstance();
		}
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static Calendar parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			Calendar c = Calendar.getInstance();
			synchronized (ALARMFORMAT) {
				c.setTime(ALARMFORMAT.parse(date));
			}
			return c;
		} catch (ParseException e) {
			return null;
		}
	}

	/* 通知日程列表重新加载 */
	static void sendReload(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.elbefen.medicalcenter.schedule");
		intent.putExtra("action", "reload");
		context.sendBroadcast(intent);
	}

	/** The time of day of c, as the notifications show it. */
	public static String formatTime(Context context, Calendar c) {
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(c.getTime());
	}

	/** The time of day the alarm screen shows for hour:minute. */
	public static String formatTime(Context context, int hour, int minute,
			Alarm.DaysOfWeek daysOfWeek, String startDate, String endDate) {
		return String.format(Locale.CHINA, "%02d:%02d", hour, minute);
	}
}
