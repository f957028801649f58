/*
 * Builds an AlertDialog around a vertical layout that holds a DatePicker, a TimePicker or both,
 * shows it at once and then sets its width. On OK, the reported values start from the initial
 * calendar and are overwritten by whichever pickers exist. A time-only dialog therefore reports
 * the initial date, and a date-only dialog reports the initial time. Cancel only closes the
 * dialog.
 */
package com.elbefen.medicalcenter.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date and time picker that shows itself once built. mode picks the parts: 1 the date, 2 the
 * time, 3 both. The listener gets the month counted from 1.
 */
public class MyDateTimePickerDialog {

	/**
	 * mode is tested as bit flags, so 3 (MODE_DATE | MODE_TIME) adds both pickers.
	 */
	public static final int MODE_DATE = 1;
	public static final int MODE_TIME = 2;

	public interface OnDateTimeSetListener {
		void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute);
	}

	private final AlertDialog dialog;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * @param initialTime the time shown first, in milliseconds; 0 for now
	 * @param is24Hour whether the time is shown on a 24-hour clock
	 * @param dialogWidth the dialog's width in pixels
	 */
	public MyDateTimePickerDialog(Context context, int minYear, int maxYear,
			final OnDateTimeSetListener listener, int mode, String title, boolean is24Hour,
			long initialTime, int dialogWidth) {
		// The OK handler captures c, so any part without a picker falls back to this time.
		final Calendar c = Calendar.getInstance();
		if (initialTime != 0) {
			c.setTimeInMillis(initialTime);
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if ((mode & MODE_DATE) != 0) {
			datePicker = new DatePicker(context);
			Calendar min = Calendar.getInstance();
			// The range runs from 1 January of minYear at 00:00:00 to 31 December of maxYear at
			// 23:59:59. Calendar.set leaves milliseconds at the current value.
			min.set(minYear, Calendar.JANUARY, 1, 0, 0, 0);
			Calendar max = Calendar.getInstance();
			max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
			datePicker.setMinDate(min.getTimeInMillis());
			datePicker.setMaxDate(max.getTimeInMillis());
			// DatePicker counts months from 0, like Calendar.
			datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH), null);
			layout.addView(datePicker);
		}
		if ((mode & MODE_TIME) != 0) {
			timePicker = new TimePicker(context);
			timePicker.setIs24HourView(is24Hour);
			timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
			layout.addView(timePicker);
		}
		dialog = new AlertDialog.Builder(context).setTitle(title).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						int day = c.get(Calendar.DAY_OF_MONTH);
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int minute = c.get(Calendar.MINUTE);
						if (datePicker != null) {
							// clearFocus makes a value still being typed into a picker field be
							// taken in before it is read.
							datePicker.clearFocus();
							year = datePicker.getYear();
							month = datePicker.getMonth();
							day = datePicker.getDayOfMonth();
						}
						if (timePicker != null) {
							timePicker.clearFocus();
							hour = timePicker.getCurrentHour();
							minute = timePicker.getCurrentMinute();
						}
						// The month is shifted to count from 1; March comes in as 2 and goes out
						// as 3.
						listener.onDateTimeSet(year, month + 1, day, hour, minute);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
		// Only the width is changed, in pixels; the window keeps its other attributes.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = dialogWidth;
		dialog.getWindow().setAttributes(lp);
	}
}
