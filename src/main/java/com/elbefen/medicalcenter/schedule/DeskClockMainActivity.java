/*
 * Keeps one in-memory list of Alarm rows that AlarmAdapter reads by position. loadAlarms refills
 * that list from Alarms.getAlarms on every onResume and on each matching broadcast, then notifies
 * the adapter. Row clicks and the add button go through openSetAlarm. The check box writes through
 * Alarms.enableAlarm, which also resets the next alert. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it still reloads while the screen is in the background.
 */
package com.elbefen.medicalcenter.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule tab (日程提醒): the logged-in user's alarms. A row opens SetAlarm to edit the
 * alarm, its check box turns it on or off, the add button opens SetAlarm for a new one. The list
 * is loaded again on the schedule reload broadcast that follows every download, and on the
 * user page's reload broadcast that follows a log in or log out.
 */
public class DeskClockMainActivity extends Activity {

	private ListView alarmsList;
	private AlarmAdapter adapter;
	/**
	 * The list is filled in place and never replaced, so the adapter and the click listener always
	 * read the same object. A row's position is its index here.
	 */
	private final List<Alarm> alarms = new ArrayList<Alarm>();

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both registered actions carry the "action" extra; any value other than "reload" is
			// ignored.
			if ("reload".equals(intent.getStringExtra("action"))) {
				loadAlarms();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_clock);

		alarmsList = (ListView) findViewById(R.id.alarms_list);
		adapter = new AlarmAdapter();
		alarmsList.setAdapter(adapter);
		alarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is valid only while the list matches what the adapter last showed,
				// which holds because loadAlarms notifies the adapter after each change.
				Alarm alarm = alarms.get(position);
				openSetAlarm("edit", alarm.id, alarm.oid);
			}
		});
		Button add = (Button) findViewById(R.id.add_alarm);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A selfId of -1 counts as not logged in here, the same test loadAlarms uses.
				if (ApplicationApp.selfId == -1) {
					ApplicationApp.toastShow("请先登录!");
				} else {
					// A new alarm has no local row id (-1) and no server id (0).
					openSetAlarm("add", -1, 0);
				}
			}
		});

		IntentFilter filter = new IntentFilter("com.elbefen.medicalcenter.schedule");
		filter.addAction("com.elbefen.medicalcenter.selfactivity");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadAlarms();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Only action, alarm_id and alarmOid differ between edit and add; the other extras are the
	 * same for both.
	 */
	private void openSetAlarm(String action, int alarmId, int alarmOid) {
		Intent intent = new Intent(this, SetAlarm.class);
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("groupid", "");
		bundle.putString("msgUserInf", "");
		bundle.putString("needback", "no");
		intent.putExtras(bundle);
		intent.putExtra("alarm_id", alarmId);
		intent.putExtra("alarmOid", alarmOid);
		startActivity(intent);
	}

	/* 当前用户的日程；未登录时为空 */
	private void loadAlarms() {
		// The list is cleared before the login check, so after a log out it shows empty.
		alarms.clear();
		if (ApplicationApp.selfId != -1) {
			alarms.addAll(Alarms.getAlarms());
		}
		adapter.notifyDataSetChanged();
	}

	/* 重复方式的说明，与设置页面上的一致 */
	private String repeatText(Alarm alarm) {
		// The checks run in the same order as Alarms.ringsOn, so the text matches the way the
		// alarm rings. For example, repeatMonth 3 with repeatDay 8 gives 每年3月8号响铃, even if days of
		// the week are also set.
		if (alarm.repeatDay > 0 && alarm.repeatMonth > 0) {
			return "每年" + alarm.repeatMonth + "月" + alarm.repeatDay + "号响铃";
		} else if (alarm.repeatDay > 0) {
			return "每月" + alarm.repeatDay + "号响铃";
		} else if (alarm.daysOfWeek.isRepeatSet()) {
			return alarm.daysOfWeek.toString(this, true);
		} else if ("day".equals(alarm.repeatType)) {
			return "每天响铃";
		}
		return "响铃一次";
	}

	/* 日程的创建者不是自己时，显示其姓名 */
	private String creatorName(Alarm alarm) {
		// Alarms with no creator (0), or created by the current user, show no name.
		if (alarm.creator == 0 || alarm.creator == ApplicationApp.selfId) {
			return "";
		}
		// This runs one query for each row each time getView binds it; a creator with no
		// MsgUserInf row shows as empty.
		Cursor c = ApplicationApp.db.rawQuery("select loginname from MsgUserInf where id=?",
				new String[] { String.valueOf(alarm.creator) });
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	private class AlarmAdapter extends BaseAdapter {

		public int getCount() {
			return alarms.size();
		}

		public Object getItem(int position) {
			return alarms.get(position);
		}

		public long getItemId(int position) {
			// The item id is the local row id, not the server id.
			return alarms.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every field below is set on each call, so no value is left
			// over from another alarm.
			if (convertView == null) {
				convertView = LayoutInflater.from(DeskClockMainActivity.this).inflate(
						R.layout.alarm_time, parent, false);
			}
			final Alarm alarm = alarms.get(position);
			((TextView) convertView.findViewById(R.id.digitalClock)).setText(Alarms.formatTime(
					DeskClockMainActivity.this, alarm.hour, alarm.minutes, alarm.daysOfWeek,
					alarm.startTime, alarm.endTime));
			((TextView) convertView.findViewById(R.id.label)).setText(
					alarm.getLabelOrDefault(DeskClockMainActivity.this));
			((TextView) convertView.findViewById(R.id.daysOfWeek)).setText(repeatText(alarm));
			((TextView) convertView.findViewById(R.id.repeatPeriod)).setText(alarm.startTime);
			((TextView) convertView.findViewById(R.id.creatorName1)).setText(creatorName(alarm));
			CheckBox onoff = (CheckBox) convertView.findViewById(R.id.clock_onoff);
			onoff.setChecked(alarm.enabled);
			// The listener is set again on each bind, so a recycled check box always acts on the
			// alarm now shown.
			onoff.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The in-memory alarm is also updated, so a rebind before the next reload
					// shows the new state.
					alarm.enabled = ((CheckBox) v).isChecked();
					Alarms.enableAlarm("list", DeskClockMainActivity.this, alarm.id, alarm.enabled);
				}
			});
			return convertView;
		}
	}
}
