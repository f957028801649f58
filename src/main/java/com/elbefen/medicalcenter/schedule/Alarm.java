package com.elbefen.medicalcenter.schedule;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbefen.medicalcenter.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * One schedule alarm, a row of the alarms table. id is the local row id, oid the server's id (0
 * while the server has not stored it). repeatType is no, day, week, month or year; a monthly alarm
 * rings on day repeatDay, a yearly one on repeatMonth (1-based) / repeatDay, a weekly one on the
 * days of daysOfWeek; none rings before startTime or after endTime ("yyyy-MM-dd").
 */
public class Alarm implements Parcelable {

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel p) {
			return new Alarm(p);
		}

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	public int id;
	public int oid;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public String repeatType;
	public long repeatDay;
	public long repeatMonth;
	public String startTime;
	public String endTime;
	public boolean vibrate;
	public String label;
	public Uri alert;
	public int creator;

	public Alarm() {
		id = -1;
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		daysOfWeek = new DaysOfWeek(0);
		repeatType = "no";
		startTime = Alarms.ALARMFORMAT.format(new Date());
		endTime = "2038-01-19";
		vibrate = true;
		label = "";
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	}

	/** From a row of the alarms table. */
	public Alarm(Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		oid = c.getInt(c.getColumnIndex("oid"));
		enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
		hour = c.getInt(c.getColumnIndex("hour"));
		minutes = c.getInt(c.getColumnIndex("minutes"));
		daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndex("daysofweek")));
		repeatType = c.getString(c.getColumnIndex("repeattype"));
		repeatDay = c.getLong(c.getColumnIndex("repeatday"));
		repeatMonth = c.getLong(c.getColumnIndex("repeatmonth"));
		startTime = c.getString(c.getColumnIndex("starttime"));
		endTime = c.getString(c.getColumnIndex("endtime"));
		vibrate = c.getInt(c.getColumnIndex("vibrate")) == 1;
		label = c.getString(c.getColumnIndex("message"));
		String alertString = c.getString(c.getColumnIndex("alert"));
		alert = alertString == null || alertString.length() == 0
				? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(alertString);
		creator = c.getInt(c.getColumnIndex("creator"));
	}

	public Alarm(Parcel p) {
		id = p.readInt();
		oid = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		repeatType = p.readString();
		repeatDay = p.readLong();
		repeatMonth = p.readLong();
		startTime = p.readString();
		endTime = p.readString();
		vibrate = p.readInt() == 1;
		label = p.readString();
		alert = (Uri) p.readParcelable(null);
		creator = p.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(oid);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.getCoded());
		p.writeString(repeatType);
		p.writeLong(repeatDay);
		p.writeLong(repeatMonth);
		p.writeString(startTime);
		p.writeString(endTime);
		p.writeInt(vibrate ? 1 : 0);
		p.writeString(label);
		p.writeParcelable(alert, flags);
		p.writeInt(creator);
	}

	public String getLabelOrDefault(Context context) {
		if (label == null || label.length() == 0) {
			return context.getString(R.string.default_label);
		}
		return label;
	}

	/**
	 * The days of the week an alarm repeats on: bit 0 is Monday, bit 6 Sunday.
	 */
	public static final class DaysOfWeek {

		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public void set(int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}

		public void set(int coded) {
			mDays = coded;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean isSet(int day) {
			return ((mDays & (1 << day)) > 0);
		}

		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = isSet(i);
			}
			return ret;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		/** Whether the alarm rings on the weekday of c. */
		public boolean isSetOn(Calendar c) {
			// Calendar counts Sunday 1 ... Saturday 7; here Monday is 0.
			return isSet((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		}

		/**
		 * The days as the server keeps them: 1 (Monday) to 7 (Sunday) separated by commas, ""
		 * for none.
		 */
		public String toString(Context context) {
			StringBuilder ret = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (ret.length() > 0) {
						ret.append(",");
					}
					ret.append(i + 1);
				}
			}
			return ret.toString();
		}

		/** The days for the screen: "every day", the short day names, or "never" if asked. */
		public String toString(Context context, boolean showNever) {
			if (mDays == 0) {
				return showNever ? context.getString(R.string.never) : "";
			}
			if (mDays == 0x7f) {
				return context.getString(R.string.every_day);
			}
			StringBuilder ret = new StringBuilder();
			String[] dayList = new DateFormatSymbols().getShortWeekdays();
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (ret.length() > 0) {
						ret.append(context.getString(R.string.day_concat));
					}
					// Monday is Calendar.MONDAY (2); Sunday wraps round to Calendar.SUNDAY (1).
					ret.append(dayList[(i + 1) % 7 + 1]);
				}
			}
			return ret.toString();
		}
	}
}
