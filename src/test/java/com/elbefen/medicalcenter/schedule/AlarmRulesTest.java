/*
 * Checks the scheduling rules of Alarms directly, without any screen. calculateAlarm is given a
 * fixed moment and alarms built by the alarm helper. The snooze test adds an alarm through
 * addMultAlarm and reads what the shadow AlarmManager holds after each change; next returns -1
 * when nothing is held.
 */
package com.elbefen.medicalcenter.schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elbefen.medicalcenter.TestSupport;
import com.elbefen.stubserver.StubServer;

/** When an alarm rings next: each repeat kind, start and end dates, a past one-shot, snooze. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void nextAlertTimeForEachRepeatKind() {
		TestSupport.freshServer();
		long now = time(2030, 3, 5, 10, 0); // a Tuesday
		Alarm once = alarm(9, "no", 0, 0, 0);
		// -1 means no further ring, since 9:00 has already passed at 10:00 on the start day.
		assertEquals("a past one-shot rings no more", -1, Alarms.calculateAlarm(once, now));
		once.hour = 11;
		assertEquals(time(2030, 3, 5, 11, 0), Alarms.calculateAlarm(once, now));
		// the download keeps a one-shot on only while its time is to come
		assertTrue(Alarms.isOutOfPeriod(once));
		once.startTime = "2020-01-01";
		assertFalse(Alarms.isOutOfPeriod(once));

		// every day, as downloaded (all seven days set) and as typed "day" with no days
		assertEquals(time(2030, 3, 6, 9, 0), Alarms.calculateAlarm(alarm(9, "day", 0x7f, 0, 0), now));
		// A daily alarm with no days set still rings, here later the same day at 11:00.
		assertEquals(time(2030, 3, 5, 11, 0), Alarms.calculateAlarm(alarm(11, "day", 0, 0, 0), now));
		// Monday and Thursday
		assertEquals(time(2030, 3, 7, 9, 0), Alarms.calculateAlarm(alarm(9, "week", 1 | 8, 0, 0), now));
		// the 5th of each month: later today, else next month
		assertEquals(time(2030, 3, 5, 11, 0), Alarms.calculateAlarm(alarm(11, "month", 0x7f, 5, 0), now));
		assertEquals(time(2030, 4, 5, 9, 0), Alarms.calculateAlarm(alarm(9, "month", 0x7f, 5, 0), now));
		// 5 March each year, and 29 February
		assertEquals(time(2031, 3, 5, 9, 0), Alarms.calculateAlarm(alarm(9, "year", 0x7f, 5, 3), now));
		// 2031 has no 29 February, so the next one is in 2032.
		assertEquals(time(2032, 2, 29, 9, 0), Alarms.calculateAlarm(alarm(9, "year", 0x7f, 29, 2), now));

		Alarm later = alarm(9, "day", 0x7f, 0, 0);
		later.startTime = "2030-04-01";
		// The first ring waits for the start date, even though today is one of the alarm's days.
		assertEquals("not before the start date", time(2030, 4, 1, 9, 0), Alarms.calculateAlarm(later, now));
		later.endTime = "2030-03-01";
		// An end date before both now and the start leaves no ring at all.
		assertEquals("not after the end date", -1, Alarms.calculateAlarm(later, now));
	}

	/**
	 * Adds one enabled one-shot two days ahead. A snooze then takes the AlarmManager slot until
	 * the snooze is cancelled, the alarm is turned off, or the snooze time has passed.
	 */
	@Test
	public void snoozeRingsFirstUntilCancelledDisabledOrOver() {
		TestSupport.freshServer();
		Application app = RuntimeEnvironment.getApplication();
		Alarm a = alarm(9, "no", 0, 0, 0);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		a.startTime = Alarms.ALARMFORMAT.format(c.getTime());
		a.enabled = true;
		ArrayList<Alarm> list = new ArrayList<Alarm>();
		list.add(a);
		Alarms.addMultAlarm(app, list);
		// The alarm's own trigger, to compare against after each snooze change.
		long own = Alarms.calculateAlarm(a, System.currentTimeMillis());
		assertEquals(own, next());

		long snooze = System.currentTimeMillis() + 10 * 60000;
		Alarms.saveSnoozeAlert(app, a.id, snooze);
		assertEquals(snooze, next());
		// the snooze notification's cancel, through AlarmReceiver
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(Alarms.CANCEL_SNOOZE).putExtra("alarm_id", a.id));
		ShadowLooper.idleMainLooper();
		assertEquals(own, next());

		Alarms.saveSnoozeAlert(app, a.id, snooze);
		Alarms.enableAlarm("test", app, a.id, false);
		assertEquals("a disabled alarm is neither snoozed nor set", -1, next());
		Alarms.enableAlarm("test", app, a.id, true);
		assertEquals(own, next());

		// A snooze saved a second in the past is not scheduled, and the alarm's own time comes
		// back.
		Alarms.saveSnoozeAlert(app, a.id, System.currentTimeMillis() - 1000);
		assertEquals("a snooze that is over is dropped", own, next());
	}

	private static long next() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm s = shadowOf(am).peekNextScheduledAlarm();
		return s == null ? -1 : s.triggerAtTime;
	}

	/**
	 * Builds an enabled alarm at hour:00 starting 2030-03-05, the day of the fixed now; days is
	 * the raw day-of-week bit mask.
	 */
	private static Alarm alarm(int hour, String repeat, int days, int day, int month) {
		Alarm a = new Alarm();
		a.hour = hour;
		a.minutes = 0;
		a.repeatType = repeat;
		a.daysOfWeek = new Alarm.DaysOfWeek(days);
		a.repeatDay = day;
		a.repeatMonth = month;
		a.startTime = "2030-03-05";
		a.enabled = true;
		return a;
	}

	private static long time(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, and month - 1 turns a 1-based month into
		// Calendar's 0-based one.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}
}
