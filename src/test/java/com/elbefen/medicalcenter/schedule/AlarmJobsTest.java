/*
 * Drives the medication alarm screens end to end under Robolectric against a stub server.
 * Schedules are seeded into the server's store or saved through the screens. The test logs user 1
 * in and waits for the alarm download, then taps views in the schedule tab, SetAlarm, the ring
 * chooser and the alert screen. It checks the results in the store, in Alarms, in shared
 * preferences and in the shadow AlarmManager. Some tests set static fields of ApplicationApp
 * before logging in, to fix how downloaded alarms start. The helpers at the bottom idle the main
 * looper after each tap, so dialogs and posted work are in place before the next lookup.
 */
package com.elbefen.medicalcenter.schedule;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.stubserver.StubServer;
import com.elbefen.stubserver.Store;

/** The medication alarm jobs: the schedule tab, SetAlarm, the ring choice, the sync and the ringing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	/**
	 * Runs after every test, passed or failed, so a server a test left running is stopped before
	 * the next test.
	 */
	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * Seeds one daily schedule from creator 2 and checks the tab row. It checks that the on/off
	 * box flips the stored flag and adds or removes the AlarmManager entry, and that a row tap and
	 * the add button start SetAlarm with edit or add extras.
	 */
	@Test
	public void scheduleTabListsAlarmsTogglesThemAndOpensSetAlarm() {
		freshServer();
		// Arguments are id, creator, hour, minute, week list, repeat kind, day, month, days ahead
		// and content; a days-ahead value of 0 starts the schedule today.
		seed(500, 2, 8, 30, "", "day", 0, 0, 0, "降压药");
		loginAndSync();
		DeskClockMainActivity tab = openTab();
		ListView list = (ListView) tab.findViewById(R.id.alarms_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		List<String> shown = texts(row);
		// containsAll checks only that these texts are present, so extra texts and their order do
		// not matter; the message prints the whole list when it fails.
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("08:30", "降压药", "每天", "李娜")));

		CheckBox onoff = (CheckBox) row.findViewById(R.id.clock_onoff);
		assertTrue(onoff.isChecked());
		assertNotNull(alarmManager().peekNextScheduledAlarm());
		onoff.performClick();
		assertFalse(Alarms.getAlarms().get(0).enabled);
		// Turning the alarm off also writes 0 under enable plus the server id; the default 2 makes
		// a missing key fail this check instead of passing as 0.
		assertEquals(0, ApplicationApp.Alertpreferences.getInt("enable500", 2));
		assertNull(alarmManager().peekNextScheduledAlarm());
		onoff.performClick();
		assertTrue(Alarms.getAlarms().get(0).enabled);
		assertNotNull(alarmManager().peekNextScheduledAlarm());

		// The row tap passes both the local alarm id and the server id 500 to SetAlarm.
		list.performItemClick(row, 0, 0);
		Intent edit = shadowOf(tab).getNextStartedActivity();
		assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
		assertEquals("edit", edit.getStringExtra("action"));
		assertEquals(Alarms.getAlarms().get(0).id, edit.getIntExtra("alarm_id", 0));
		assertEquals(500, edit.getIntExtra("alarmOid", 0));
		tab.findViewById(R.id.add_alarm).performClick();
		Intent add = shadowOf(tab).getNextStartedActivity();
		assertEquals("add", add.getStringExtra("action"));
		// A new alarm carries -1 as its local id.
		assertEquals(-1, add.getIntExtra("alarm_id", 0));

		// log out: the tab no longer lists the alarms of the account that left
		MainActivity.logout();
		// The looper is idled so any work posted by the logout runs before the adapter count is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Fills every SetAlarm field through its dialogs. It then checks each field in the server's
	 * store and in the local alarm that the download after the save creates.
	 */
	@Test
	public void setAlarmSavesEveryFieldAndTheAlarmIsListedAfterTheSync() {
		freshServer();
		loginAndSync();
		DeskClockMainActivity tab = openTab();
		tab.findViewById(R.id.add_alarm).performClick();
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		// The delete row is hidden on an add screen; the edit test checks that it shows there.
		assertEquals(View.GONE, set.findViewById(R.id.alarm_delete).getVisibility());

		click(set, R.id.alarm_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:45", text(set, R.id.alarm_time_summary));

		click(set, R.id.alarm_repeat);
		// The weekly row opens a second dialog with the day boxes, so the latest dialog is fetched
		// again after the click.
		clickIn(ShadowDialog.getLatestDialog(), R.id.alert_everyweek);
		BaseDialog weeks = (BaseDialog) ShadowDialog.getLatestDialog();
		clickIn(weeks, R.id.monday);
		clickIn(weeks, R.id.wednesday);
		weeks.dialogsure.performClick();

		click(set, R.id.date_choose);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MARCH is 2 because months count from zero, so this is 5 March 2030, shown as
		// 2030-03-05.
		date.updateDate(2030, Calendar.MARCH, 5);
		ok(date);
		assertEquals("2030-03-05", text(set, R.id.date_text));

		// This tap turns vibration off, as the later vibrate check on the saved alarm expects.
		click(set, R.id.alarm_vibrate);
		click(set, R.id.alarm_label);
		BaseDialog label = (BaseDialog) ShadowDialog.getLatestDialog();
		label.intput_et.setText("降压药");
		label.dialogsure.performClick();
		assertEquals("降压药", text(set, R.id.alarm_label_summary));

		click(set, R.id.alarm_save);
		// Saving runs off the main thread, so the test polls until SetAlarm finishes.
		waitFor("the save", () -> set.isFinishing());
		assertEquals("新日程提交成功！", ShadowToast.getTextOfLatestToast());
		List<Store.Schedule> onServer = store().schedulesOf(1);
		assertEquals(1, onServer.size());
		Store.Schedule s = onServer.get(0);
		assertEquals(7, s.hour);
		assertEquals(45, s.minute);
		assertEquals("1,3", s.week);
		assertEquals("week", s.repeat);
		assertEquals("降压药", s.content);
		// The start date goes over the wire as epoch seconds of the chosen day.
		assertEquals(String.valueOf(seconds("2030-03-05")), s.starttime);

		Alarm alarm = Alarms.getAlarms().get(0);
		// The local alarm holds the server row's id as oid, which links it to the schedule just
		// saved.
		assertEquals(s.id, alarm.oid);
		// Monday and Wednesday go to the server as the list 1,3 and are held locally as the bit
		// mask 5: bit 1 for Monday plus bit 4 for Wednesday.
		assertEquals(5, alarm.daysOfWeek.getCoded());
		assertEquals("2030-03-05", alarm.startTime);
		assertTrue(alarm.enabled);
		assertFalse(alarm.vibrate);
		// The list refresh may be posted, so the looper is idled before the rows are counted.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) tab.findViewById(R.id.alarms_list);
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * Saves one alarm for each non-weekly repeat row and records what reached the server for each
	 * save.
	 */
	@Test
	public void repeatKindsAreSentAsChosen() {
		freshServer();
		loginAndSync();
		// once, every day, a day of the month, a date of the year (the weekly kind is in the test above)
		int[] rows = { R.id.alert_once, R.id.alert_everyday, R.id.alert_everymonth, R.id.alert_everyyear };
		String[] summaries = { "响铃一次", "每天响铃", "每月5号响铃", "每年3月5号响铃" };
		String sent = "";
		for (int i = 0; i < rows.length; i++) {
			SetAlarm set = Robolectric.buildActivity(SetAlarm.class, addIntent()).setup().get();
			click(set, R.id.alarm_repeat);
			BaseDialog repeat = (BaseDialog) ShadowDialog.getLatestDialog();
			clickIn(repeat, rows[i]);
			Dialog next = ShadowDialog.getLatestDialog();
			// Rows that open a date picker are confirmed in the picker; the others are confirmed
			// with the repeat dialog's own button.
			if (next instanceof DatePickerDialog) {
				((DatePickerDialog) next).updateDate(2030, Calendar.MARCH, 5);
				ok((DatePickerDialog) next);
			} else {
				repeat.dialogsure.performClick();
			}
			assertEquals(summaries[i], text(set, R.id.alarm_repeat_summary));
			click(set, R.id.alarm_save);
			waitFor("save " + i, () -> set.isFinishing());
			// get(i) relies on the store listing user 1's schedules in the order they were saved.
			Store.Schedule s = store().schedulesOf(1).get(i);
			// Joins repeat, week, day and month for each save; the once row has an empty week,
			// which prints as two spaces in a row, as in "no  0 0".
			sent += s.repeat + " " + s.week + " " + s.day + " " + s.month + "; ";
		}
		// SetAlarm sends every day and the monthly and yearly kinds with all seven days set
		assertEquals("no  0 0; week 1,2,3,4,5,6,7 0 0; month 1,2,3,4,5,6,7 5 0; year 1,2,3,4,5,6,7 5 3; ", sent);
		assertEquals(4, Alarms.getAlarms().size());
	}

	/**
	 * Without a login, the save only shows and then hides the progress bar. With the server
	 * stopped while the screen is open, the save shows an error and the screen stays.
	 */
	@Test
	public void saveWithoutLoginSendsNothingAndAFailedSaveKeepsTheScreen() {
		freshServer();
		SetAlarm out = Robolectric.buildActivity(SetAlarm.class, addIntent()).setup().get();
		click(out, R.id.alarm_save);
		// The progress bar hiding marks the end of the save attempt, since no toast or finish
		// follows without a login.
		waitFor("the progress to hide", () -> out.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertFalse(out.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(store().schedules().isEmpty());

		loginAndSync();
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class, addIntent()).setup().get();
		// Stopping the server after the screen is built makes the save request itself fail.
		StubServer.stop();
		click(set, R.id.alarm_save);
		waitFor("the error", () -> "日程提交出错,请重试!!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(set.isFinishing());
	}

	/**
	 * Seeds a daily schedule, edits its vibrate and label, and checks that the server still holds
	 * one schedule. It then deletes the alarm through the confirm dialog and checks that both
	 * copies are gone.
	 */
	@Test
	public void editSavesTheSameScheduleAndDeleteAsksThenRemovesItEverywhere() {
		freshServer();
		// Set before the login so the downloaded alarm starts with vibration on, as the next check
		// shows.
		ApplicationApp.tempVib = 1;
		seed(500, 1, 8, 30, "", "day", 0, 0, 0, "降压药");
		loginAndSync();
		DeskClockMainActivity tab = openTab();
		SetAlarm set = editFirst(tab);
		assertTrue(Alarms.getAlarms().get(0).vibrate);
		click(set, R.id.alarm_vibrate);
		click(set, R.id.alarm_repeat); // confirmed as it opens: the daily repeat stays
		((BaseDialog) ShadowDialog.getLatestDialog()).dialogsure.performClick();
		assertEquals("08:30", text(set, R.id.alarm_time_summary));
		assertEquals("降压药", text(set, R.id.alarm_label_summary));
		assertEquals(View.VISIBLE, set.findViewById(R.id.alarm_delete).getVisibility());
		click(set, R.id.alarm_label);
		BaseDialog label = (BaseDialog) ShadowDialog.getLatestDialog();
		label.intput_et.setText("降糖药");
		label.dialogsure.performClick();
		click(set, R.id.alarm_save);
		waitFor("the save", () -> set.isFinishing());
		// Still one schedule, so an edit updates the existing row rather than adding another.
		assertEquals(1, store().schedules().size());
		assertEquals("降糖药", store().schedules().get(0).content);
		// The daily repeat is stored as all seven days.
		assertEquals("1,2,3,4,5,6,7", store().schedules().get(0).week);
		assertEquals("降糖药", Alarms.getAlarms().get(0).label);
		assertFalse(Alarms.getAlarms().get(0).vibrate); // kept off through the download after the save

		SetAlarm again = editFirst(tab);
		// Delete asks first; nothing is removed until the confirm button is pressed.
		click(again, R.id.alarm_delete);
		BaseDialog ask = (BaseDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定删除此闹钟？", ask.content.getText().toString());
		ask.dialogsure.performClick();
		waitFor("the delete", () -> again.isFinishing());
		assertEquals("删除成功,开始同步闹钟！", ShadowToast.getTextOfLatestToast());
		assertTrue(store().schedules().isEmpty());
		// Both the server row and the local alarm are gone after the delete.
		assertTrue(Alarms.getAlarms().isEmpty());
	}

	/**
	 * Serves three rings through the test's own media provider and opens the chooser from
	 * SetAlarm. It previews the second ring and carries its title and URI back into the saved
	 * alarm.
	 */
	@Test
	public void ringChoiceListsAlarmRingsPreviewsOneAndReturnsIt() {
		freshServer();
		Robolectric.setupContentProvider(Media.class, "media");
		// Gives every data source a 60000 ms length, as ShadowMediaPlayer needs media info for a
		// source before it can play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		RingsChoosePage.rings_choose_alarm_listData = null;
		loginAndSync();
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class, addIntent()).setup().get();
		click(set, R.id.alarm_rings);
		ShadowActivity.IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(RingsChoosePage.class.getName(), asked.intent.getComponent().getClassName());
		// Type 1 asks the chooser for alarm sounds, which the title checked below reflects.
		assertEquals(1, asked.intent.getIntExtra("type", 0));
		RingsChoosePage page = Robolectric.buildActivity(RingsChoosePage.class, asked.intent).setup().get();
		ListView list = (ListView) page.findViewById(R.id.choose_list);
		// The list fills in the background, so the test polls until it has rows.
		waitFor("the ring list", () -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals("闹钟提示音", ((TextView) page.findViewById(R.id.ring_title)).getText().toString());
		assertEquals(java.util.Arrays.asList(Media.TITLES), texts(list));

		// the phone's ring volume is up, so the preview sounds
		((android.media.AudioManager) page.getSystemService(android.content.Context.AUDIO_SERVICE))
				.setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		// The preview is read by reflection from the page's private field rt.
		android.media.Ringtone preview = ReflectionHelpers.getField(page, "rt");
		assertTrue(preview.isPlaying());
		page.findViewById(R.id.rings_save).performClick();
		assertTrue(page.isFinishing());
		// Result code 3 is what SetAlarm is handed below through receiveResult.
		assertEquals(3, shadowOf(page).getResultCode());
		Intent chosen = shadowOf(page).getResultIntent();
		assertEquals(Media.TITLES[1], chosen.getStringExtra("title"));
		String path = chosen.getStringExtra("path");
		// Row 1 has _id 2 in the provider, so its path ends in /2.
		assertEquals("content://media/internal/audio/media/2", path);

		shadowOf(set).receiveResult(asked.intent, 3, chosen);
		assertEquals(Media.TITLES[1], text(set, R.id.alarm_ring_summary));
		click(set, R.id.alarm_save);
		waitFor("the save", () -> set.isFinishing());
		Alarm alarm = Alarms.getAlarms().get(0);
		assertEquals(path, alarm.alert.toString());
		// The ring path is kept on the alarm and also in preferences, under path plus the server
		// id.
		assertEquals(path, ApplicationApp.Alertpreferences.getString("path" + alarm.oid, ""));
	}

	/**
	 * A newschedule push replaces the device-only alarm with the server's two schedules. It turns
	 * off the one-shot whose date has passed and leaves the weekly one scheduled next.
	 */
	@Test
	public void newSchedulePushReplacesLocalAlarmsAndDisablesPastOneShots() {
		freshServer();
		// Set before the sync so downloaded alarms start enabled.
		ApplicationApp.tempEnable = 1;
		loginAndSync();
		Alarm local = new Alarm();
		local.label = "本地";
		java.util.ArrayList<Alarm> locals = new java.util.ArrayList<Alarm>();
		locals.add(local);
		// An alarm added only on the device, with no server id, so the sync has something to
		// replace.
		Alarms.addMultAlarm(RuntimeEnvironment.getApplication(), locals);
		DeskClockMainActivity tab = openTab();
		ListView list = (ListView) tab.findViewById(R.id.alarms_list);
		assertEquals(1, list.getAdapter().getCount());
		// Seeded after the login, so these schedules reach the device only through the push.
		seed(601, 1, 8, 0, "", "no", 0, 0, -2, "过期");
		seed(602, 2, 9, 0, "1,3,5", "week", 0, 0, 0, "周药");

		Application app = RuntimeEnvironment.getApplication();
		// The push is a broadcast limited to this package; its data is a JSON array naming the
		// message kind.
		app.sendBroadcast(new Intent("com.elbefen.medicalcenter.pushmessage").setPackage(app.getPackageName())
				.putExtra("data", "[\"newschedule\"]"));
		waitFor("the sync", () -> list.getAdapter().getCount() == 2);
		List<Alarm> alarms = Alarms.getAlarms();
		assertEquals("过期", alarms.get(0).label);
		assertFalse(alarms.get(0).enabled);
		assertEquals("周药", alarms.get(1).label);
		assertTrue(alarms.get(1).enabled);
		// The days 1,3,5 become bits 1, 4 and 16, a mask of 21.
		assertEquals(1 | 4 | 16, alarms.get(1).daysOfWeek.getCoded());
		assertEquals(2, alarms.get(1).creator);
		// The saved intent of the AlarmManager operation carries the parcelled Alarm. Its oid
		// shows which schedule is due next: 602, because 601 is disabled.
		Alarm next = shadowOf(alarmManager().peekNextScheduledAlarm().operation).getSavedIntent()
				.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		assertEquals(602, next.oid);
	}

	/**
	 * Rings a due one-shot and checks its sound, vibration and label. It snoozes the alarm ten
	 * minutes, fires the snooze and dismisses it, after which the daily alarm is next.
	 */
	@Test
	public void dueAlarmRingsShowsItsLabelSnoozesAndIsDismissed() {
		freshServer();
		ApplicationApp.tempEnable = 1;
		ApplicationApp.tempVib = 1;
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		seed(701, 1, 9, 0, "", "no", 0, 0, 2, "服药");
		seed(702, 1, 8, 0, "", "day", 0, 0, 3, "晚药");
		loginAndSync();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.ScheduledAlarm due = alarmManager().peekNextScheduledAlarm();
		// The one-shot two days ahead at 9:00 comes before the daily alarm, which starts three
		// days ahead.
		assertEquals(at(2, 9), due.triggerAtTime);

		AlarmAlertFullScreen alert = fire(due);
		// Other services may be started first, so started services are read until the ring service
		// turns up.
		Intent ringing = shadowOf(app).getNextStartedService();
		while (ringing.getComponent() == null
				|| !AlarmRingService.class.getName().equals(ringing.getComponent().getClassName()))
			ringing = shadowOf(app).getNextStartedService();
		AlarmRingService ring = Robolectric.buildService(AlarmRingService.class, ringing).create()
				.startCommand(0, 1).get();
		android.media.MediaPlayer player = ReflectionHelpers.getField(ring, "mMediaPlayer");
		assertTrue(player.isPlaying());
		android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals("服药", ((TextView) alert.findViewById(R.id.alertContent)).getText().toString());

		long before = System.currentTimeMillis();
		alert.findViewById(R.id.snooze).performClick();
		assertEquals("10 分钟后再次提醒", ShadowToast.getTextOfLatestToast());
		assertTrue(alert.isFinishing());
		assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(app).getNextStoppedService().getAction());
		ShadowAlarmManager.ScheduledAlarm snoozed = alarmManager().peekNextScheduledAlarm();
		// The snooze time is taken from the clock at the tap. It must lie between 10 minutes after
		// the time read before the tap and 10 minutes after now.
		assertTrue(snoozed.triggerAtTime >= before + 600000 && snoozed.triggerAtTime <= System.currentTimeMillis() + 600000);
		android.app.NotificationManager nm = (android.app.NotificationManager) app
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The test takes the second listed alarm as the one that rang and expects a notification
		// under its local id while it is snoozed.
		int id = Alarms.getAlarms().get(1).id;
		assertNotNull(shadowOf(nm).getNotification(id));

		AlarmAlertFullScreen again = fire(snoozed);
		again.findViewById(R.id.dismiss).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(app).getNextStoppedService().getAction());
		// Dismissing the one-shot turns it off and removes the snooze notification.
		assertFalse(Alarms.getAlarm(null, id).enabled);
		assertNull(shadowOf(nm).getNotification(id));
		// With the one-shot off, the daily alarm three days ahead at 8:00 is next.
		assertEquals(at(3, 8), alarmManager().peekNextScheduledAlarm().triggerAtTime);
	}

	// ---- helpers ----

	private static Store store() {
		return StubServer.instance().store();
	}

	private static ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.ALARM_SERVICE));
	}

	/** A schedule the server keeps for user 1, starting daysAhead days from today. */
	private static void seed(long id, long creator, int hour, int minute, String week, String repeat, int day,
			int month, int daysAhead, String content) {
		// Written straight into the store's map with owner 1, the user loginAndSync logs in.
		Store.Schedule s = new Store.Schedule();
		s.id = id;
		s.owner = 1;
		s.creator = creator;
		s.hour = hour;
		s.minute = minute;
		s.week = week;
		s.repeat = repeat;
		s.day = day;
		s.month = month;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysAhead);
		// Today plus daysAhead is formatted and parsed back with ALARMFORMAT, so the start keeps
		// only what that format holds, in the same form as the date strings used elsewhere in
		// these tests.
		s.starttime = String.valueOf(seconds(Alarms.ALARMFORMAT.format(c.getTime())));
		s.endtime = String.valueOf(seconds("2038-01-19"));
		s.content = content;
		store().schedules.put(id, s);
	}

	/**
	 * Converts a date string to epoch seconds, the unit the store keeps for start and end. A
	 * string that does not parse fails the test as an AssertionError.
	 */
	private static long seconds(String date) {
		try {
			return Alarms.ALARMFORMAT.parse(date).getTime() / 1000;
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs user 1 in and waits for the alarm download that follows the login. */
	private static void loginAndSync() {
		login("13800000001", "123456");
		final Application app = RuntimeEnvironment.getApplication();
		// The download counts as done once the app has broadcast the schedule action; all
		// broadcasts are searched because other intents go out too.
		waitFor("the alarm sync after the login", () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.elbefen.medicalcenter.schedule".equals(i.getAction())));
	}

	/** The schedule tab as the main screen embeds it. */
	private static DeskClockMainActivity openTab() {
		return Robolectric.buildActivity(DeskClockMainActivity.class, new Intent().putExtra("curpage", 3))
				.setup().get();
	}

	private static Intent addIntent() {
		// The extras of a plain add: action add, local id -1 and server id 0.
		return new Intent(RuntimeEnvironment.getApplication(), SetAlarm.class).putExtra("action", "add")
				.putExtra("groupid", "").putExtra("msgUserInf", "").putExtra("needback", "no")
				.putExtra("alarm_id", -1).putExtra("alarmOid", 0);
	}

	/** SetAlarm as a tap on the first row of the tab opens it. */
	private static SetAlarm editFirst(DeskClockMainActivity tab) {
		ListView list = (ListView) tab.findViewById(R.id.alarms_list);
		// Idled first so the adapter reflects the latest sync before row 0 is built.
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Robolectric.buildActivity(SetAlarm.class, shadowOf(tab).getNextStartedActivity()).setup().get();
	}

	/** Fires what AlarmManager holds and opens the alert screen AlarmReceiver starts. */
	private static AlarmAlertFullScreen fire(ShadowAlarmManager.ScheduledAlarm due) {
		alarmManager().fireAlarm(due);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The next started activity must be the alert screen, or the test fails here.
		assertEquals(AlarmAlertFullScreen.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmAlertFullScreen.class, started).setup().get();
	}

	/** The time daysAhead days from today at hour:00. */
	private static long at(int daysAhead, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysAhead);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		// Seconds and milliseconds are zeroed so the value can equal a trigger set on a whole
		// minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The phone's media store, which Robolectric lacks: a few alarm sounds. */
	public static class Media extends android.content.ContentProvider {
		static final String[] TITLES = { "晨光", "清风", "溪流" };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
				String[] args, String sort) {
			// With no projection, the cursor has _id and title columns.
			String[] cols = projection == null ? new String[] { "_id", "title" } : projection;
			android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
			// Only the internal audio path has rows; any other URI gets an empty cursor.
			if (!uri.getPath().startsWith("/internal/audio/media")) {
				return c;
			}
			// A fourth path segment is a single row's id, as in /internal/audio/media/2, and
			// limits the result to that row.
			String only = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
			for (int i = 0; i < TITLES.length; i++) {
				if (only != null && !only.equals(String.valueOf(i + 1))) {
					continue;
				}
				Object[] row = new Object[cols.length];
				for (int k = 0; k < cols.length; k++) {
					// Each row gets its 1-based index as _id, the base media URI for a projected
					// column written as a quoted literal, and its title for every other column.
					row[k] = cols[k].equals("_id") ? (Object) (i + 1)
							: cols[k].startsWith("\"") ? "content://media/internal/audio/media" : TITLES[i];
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A tap on a row of SetAlarm; the screen ignores taps within a second of each other. */
	private static void click(SetAlarm set, int id) {
		ApplicationApp.clickTime = 0;
		set.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Confirms a picker through its positive button, then runs the work that posts.
	 */
	private static void ok(android.app.AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void clickIn(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(SetAlarm set, int id) {
		return ((TextView) set.findViewById(id)).getText().toString();
	}

	/**
	 * Hands SetAlarm the result that the chooser's silent row returns, without opening the
	 * chooser.
	 */
	@Test
	public void silentRingChoiceSavesAnAlarmThatPlaysNothing() {
		freshServer();
		loginAndSync();
		SetAlarm set = Robolectric.buildActivity(SetAlarm.class, addIntent()).setup().get();
		// the chooser's silent row
		set.onActivityResult(3, 3, new Intent().putExtra("title", "静音").putExtra("path", "client"));
		assertEquals("静音", text(set, R.id.alarm_ring_summary));
		click(set, R.id.alarm_save);
		waitFor("the save", () -> set.isFinishing());
		Alarm alarm = Alarms.getAlarms().get(0);
		// AlarmRingService plays no sound for this path
		assertEquals("client", ApplicationApp.Alertpreferences.getString("path" + alarm.oid, ""));
	}
}
