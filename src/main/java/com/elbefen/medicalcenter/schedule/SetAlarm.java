/*
 * Edits one schedule alarm and uploads it to the server from a background thread. The alarm is
 * either new or loaded by id. onCreate binds the views, attaches the row listeners, then loads the
 * alarm into shared screen state through updatePrefs. That state is hour, minutes, week mask,
 * repeatDay, repeatMonth, start date and ring URI. The listeners and the two nested repeat dialogs
 * change it, and getAlarm turns it back into an Alarm at save time. The save thread reports
 * through a main-thread Handler, while taps on most rows are rate-limited by
 * ApplicationApp.clickTime and a broadcast receiver closes the screen on exit or close requests.
 */
package com.elbefen.medicalcenter.schedule;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.util.Calendar;

public class SetAlarm extends Activity {
	/**
	 * Default alarm ring. Its string form seeds alertUri, so a new alarm is saved with this sound
	 * unless the user picks another in the ring picker.
	 */
	private Uri defaultRingPath;
	private Context context;
	private RelativeLayout enable_alarm_layout;
	private RelativeLayout alarm_vibrate_layout;
	private CheckBox enable_alarm_checker;
	private CheckBox alarm_vibrate_checker;
	private LinearLayout alarm_time_layout;
	private LinearLayout alarm_repeat_layout;
	private LinearLayout alarm_ring_layout;
	private LinearLayout alarm_label_layout;
	private LinearLayout date_choose_layout;
	private TextView date_text;
	private Button save_alarm_btn;
	private Button delete_alarm_btn;
	private TextView alarm_time_summary;
	private TextView alarm_repeat_summary;
	private TextView alarm_ring_summary;
	private TextView alarm_label_summary;
	/**
	 * Alarm time in 24-hour form. It is set from the loaded alarm and from the time picker, and
	 * read by updateTime and getAlarm.
	 */
	private int mHour;
	private int mMinutes;
	/**
	 * Read from the intent, where -1 marks a new alarm, then replaced by the loaded alarm's id in
	 * updatePrefs. deleteAlarm sends this value to the server.
	 */
	private int mId;
	/**
	 * Passed straight through to getAlarm as alarm.oid. It is 0 when the intent carries no
	 * "alarmOid".
	 */
	private int alarmOid;
	/**
	 * Week repeat mask shared with both repeat dialogs. They change it in place through set, so
	 * getAlarm and the summaries see each confirmed change.
	 */
	private Alarm.DaysOfWeek mNewDaysOfWeek;
	/**
	 * End time loaded from the alarm and used only for the time summary. getAlarm writes its own
	 * fixed end date instead.
	 */
	private String mEndTime;
	private Alarm mOriginalAlarm;
	private RelativeLayout return_layout;
	private Button backbtn;
	private ImageView date_line;
	/**
	 * Codes sent by the save thread to handler. 1 hides the progress bar, 2 reports success and
	 * closes, and 3 reports failure but keeps the screen open for another try.
	 */
	private final int UPLOAD_DATA1 = 1;// loading过程完成消息
	private final int UPLOAD_DATA2 = 2;// 上传成功
	private final int UPLOAD_DATA3 = 3;// 上传失败
	private ProgressBar progress = null;
	/**
	 * Written by the rows of AlarmRepeatDialog. getAlarm replaces it whenever repeatDay or the
	 * week mask decides the type, so this value is saved only when neither does.
	 */
	public String repeatType = "no"; // no,day,week,month,year

	private String setType = "";
	private String groupId = "";
	private String msgUserInf = "";
	private String needBack = "no";
	/**
	 * Creator id of the loaded alarm. 0 makes getAlarm fall back to ApplicationApp.selfId.
	 */
	private int mCreator = 0;

	private MyReceiver receiver;

	private boolean infinite = true;
	private String alertUri = "";

	private long clickTime = 0;
	/**
	 * Both repeatDay and repeatMonth positive means yearly on that month and day, and repeatDay
	 * alone means monthly on that day. When both are zero, the week mask decides. Example:
	 * repeatDay 15 and repeatMonth 0 gives a monthly alarm on the 15th.
	 */
	public long repeatDay = 0;
	public long repeatMonth = 0;
	/**
	 * Width in pixels handed to the repeat dialogs. It is 480 only until init reads the screen
	 * width.
	 */
	int dialogWidth = 480;
	/**
	 * Start date as text. "0" is the no-date value, and the date row parses only strings longer
	 * than five characters, as dash-separated year, month and day.
	 */
	private String choosedate = "0";
	private boolean openPeriod = false;

	/**
	 * Created on the main thread as an Activity field, so handleMessage runs on the UI thread. It
	 * can touch views and call finish, while the save thread only sends message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				progress.setVisibility(View.GONE);
				break;
			case UPLOAD_DATA2:
				ApplicationApp.toastShow("新日程提交成功！");
				finish();
				break;
			case UPLOAD_DATA3:
				ApplicationApp.toastShow("日程提交出错,请重试!!");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, so this line has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_alarm);

		// getElementsById runs first because addListener and init both use the views it binds, and
		// init's updatePrefs writes into them.
		getElementsById();
		addListener();
		init();
	}

	public void init() {
		context = this;
		defaultRingPath = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Kept as a string because the ring picker result returns a path string, and getAlarm
		// parses it back with Uri.parse.
		alertUri = defaultRingPath.toString();
		// 0 for no week : 000 0000
		mNewDaysOfWeek = new Alarm.DaysOfWeek(0);

		// 获取屏幕宽度
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Pixel width of the default display, used as the width of the repeat dialogs.
		dialogWidth = display.getWidth();

		// 从上个页面获取闹钟id
		Intent intent = getIntent();
		// Each getString below yields null for a key the caller did not put into the extras.
		Bundle bunde = intent.getExtras();
		setType = bunde.getString("action");
		groupId = bunde.getString("groupid");
		msgUserInf = bunde.getString("msgUserInf");
		needBack = bunde.getString("needback");

		// The -1 default marks a new alarm. Any other value is looked up through the content
		// resolver below.
		mId = intent.getIntExtra("alarm_id", -1);
		alarmOid = intent.getIntExtra("alarmOid", 0);

		Log.v("schedule", "In SetAlarm, alarm id = " + mId);

		Alarm alarm = null;
		// A new alarm fills the screen with fresh Alarm defaults. Delete is hidden, so deleteAlarm
		// can only run for an alarm loaded by id.
		if (mId == -1) {
			alarm = new Alarm();
			delete_alarm_btn.setVisibility(View.GONE);
		} else {
			alarm = Alarms.getAlarm(getContentResolver(), mId);
			// Bad alarm, bail to avoid a NPE.
			if (alarm == null) {
				finish();
				return;
			}
		}
		// The loaded alarm is kept here, but save does not edit it; getAlarm builds a new Alarm
		// from the screen state.
		mOriginalAlarm = alarm;
		updatePrefs(mOriginalAlarm);
	}

	public void getElementsById() {
		enable_alarm_layout = (RelativeLayout) findViewById(R.id.enable_alarm);
		alarm_vibrate_layout = (RelativeLayout) findViewById(R.id.alarm_vibrate);
		enable_alarm_checker = (CheckBox) findViewById(R.id.enable_alarm_checker);
		alarm_vibrate_checker = (CheckBox) findViewById(R.id.alarm_vibrate_checker);
		alarm_time_layout = (LinearLayout) findViewById(R.id.alarm_time);
		alarm_repeat_layout = (LinearLayout) findViewById(R.id.alarm_repeat);
		date_choose_layout = (LinearLayout) findViewById(R.id.date_choose);
		alarm_ring_layout = (LinearLayout) findViewById(R.id.alarm_rings);
		alarm_label_layout = (LinearLayout) findViewById(R.id.alarm_label);
		save_alarm_btn = (Button) findViewById(R.id.alarm_save);
		delete_alarm_btn = (Button) findViewById(R.id.alarm_delete);
		alarm_time_summary = (TextView) findViewById(R.id.alarm_time_summary);
		alarm_repeat_summary = (TextView) findViewById(R.id.alarm_repeat_summary);
		date_text = (TextView) findViewById(R.id.date_text);
		alarm_ring_summary = (TextView) findViewById(R.id.alarm_ring_summary);
		alarm_label_summary = (TextView) findViewById(R.id.alarm_label_summary);
		return_layout = (RelativeLayout) findViewById(R.id.return_layout);
		backbtn = (Button) findViewById(R.id.alarm_return);
		date_line = (ImageView) findViewById(R.id.date_line);
		progress = (ProgressBar) findViewById(R.id.progress);
	}

	public void addListener() {
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
		registerReceiver(receiver, filter);

		// Both the header layout and the back button close the screen, behind the same one-second
		// guard.
		return_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ApplicationApp.clickTime is shared, so a tap within 1000 ms of the last accepted
				// tap on any control using that field is ignored. Because of Math.abs, a clock
				// moved back by over a second also lets a tap through.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});

		backbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});

		// Toggle rows flip their checkbox with no debounce. getAlarm reads the checked state at
		// save time.
		enable_alarm_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (enable_alarm_checker.isChecked()) {
					enable_alarm_checker.setChecked(false);
				} else {
					enable_alarm_checker.setChecked(true);
				}
			}
		});

		alarm_time_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The picker opens at the current clock time, not the alarm's stored time. The
					// final true argument selects 24-hour mode.
					Calendar iniTime = Calendar.getInstance();
					Dialog dialog = new TimePickerDialog(context,
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									mHour = hourOfDay;
									mMinutes = minute;
									updateTime();
									// Choosing a time also switches the alarm on.
									enable_alarm_checker.setChecked(true);
								}
							}, iniTime.get(Calendar.HOUR_OF_DAY), iniTime.get(Calendar.MINUTE),
							true);
					dialog.show();
				}
			}
		});

		alarm_repeat_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The AlarmRepeatDialog constructor builds and shows the dialog itself, so
					// creating it is all this tap needs.
					final AlarmRepeatDialog alarmDialog = new AlarmRepeatDialog(context, dialogWidth, 0);
				}
			}
		});

		date_choose_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
						ApplicationApp.clickTime = System.currentTimeMillis();
						Calendar iniTime = Calendar.getInstance();
						int year = iniTime.get(Calendar.YEAR);
						int month = iniTime.get(Calendar.MONTH);
						int day = iniTime.get(Calendar.DAY_OF_MONTH);
						// If a date was chosen before, the picker reopens on it. "0" or any string
						// of five characters or fewer opens on today.
						if (choosedate != null && choosedate.length() > 5) {
							String td[] = choosedate.split("-");
							year = Integer.parseInt(td[0]);
							// Stored months are 1-based and Calendar months are 0-based, so a
							// stored month of 3 becomes 2.
							month = Integer.parseInt(td[1]) - 1;
							day = Integer.parseInt(td[2]);
						}
						Dialog dialog = new DatePickerDialog(context,
								new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
										Alarms.cal = Calendar.getInstance();
										Alarms.cal.set(Calendar.YEAR, year);
										Alarms.cal.set(Calendar.MONTH, month);
										Alarms.cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
										String newdate = Alarms.ALARMFORMAT.format(Alarms.cal.getTime());
										choosedate = newdate;
										updateDate();
										enable_alarm_checker.setChecked(true);
									}
								}, year, month, day);
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		alarm_ring_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					try {
						Intent intent = new Intent();
						intent.setClass(SetAlarm.this, RingsChoosePage.class);
						Bundle bun = new Bundle();
						bun.putInt("type", 1);
						// The current ring's title is passed as "ringname". If the lookup throws
						// for this alertUri, the catch below skips opening the picker.
						String name = RingtoneManager.getRingtone(context, Uri.parse(alertUri)).getTitle(context);
						bun.putString("ringname", name);
						intent.putExtras(bun);
						// Request code 3 is the only code onActivityResult handles.
						startActivityForResult(intent, 3);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		alarm_vibrate_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (alarm_vibrate_checker.isChecked()) {
					alarm_vibrate_checker.setChecked(false);
				} else {
					alarm_vibrate_checker.setChecked(true);
				}
			}
		});

		alarm_label_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The label typed here is stored only in alarm_label_summary, and getAlarm
					// reads it back from that TextView.
					BaseDialog askdialog = new BaseDialog(context, BaseDialog.DIALOG_INPUT, new BaseDialogListener() {
						public void OnClick(View view, String editTextStr) {
							if (view.getId() == R.id.dialogsure) {
								try {
									alarm_label_summary.setText(editTextStr);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					askdialog.setTitleText("设置闹铃标签");
					askdialog.setEditTextHint("请输入标签");
					askdialog.show();
				}
			}
		});

		save_alarm_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// The progress bar shows at once. The thread sends message 1 last in every
					// path, which hides it again.
					progress.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						public void run() {
							// When selfId is -1, nothing is uploaded and only message 1 is sent.
							if (ApplicationApp.selfId != -1) {
								// getAlarm runs on this worker thread and reads checkbox and
								// TextView states from it.
								final InteractionAlarms interaction = new InteractionAlarms(SetAlarm.this, getAlarm());
								boolean result = interaction.uploadAlarm(String.valueOf(ApplicationApp.selfId));
								if (result) {
									// After a successful upload, the user's alarms are downloaded
									// again before the success message closes the screen.
									interaction.downMyAlarms();
									handler.sendEmptyMessage(UPLOAD_DATA2);
								} else {
									handler.sendEmptyMessage(UPLOAD_DATA3);
								}
							}
							// Sent after message 2 or 3, so on success finish is requested before
							// the progress bar hides.
							handler.sendEmptyMessage(UPLOAD_DATA1);
						}
					}).start();
				}
			}
		});

		delete_alarm_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					deleteAlarm();
				}
			}
		});
	}

	/**
	 * 更新
	 */
	private void updatePrefs(Alarm alarm) {
		// Copies each value the screen edits from the alarm into fields and views. init calls it
		// once, after the views are bound. The creator is kept so a re-saved alarm keeps its
		// owner.
		mId = alarm.id;
		mCreator = alarm.creator;
		enable_alarm_checker.setChecked(alarm.enabled);
		alarm_label_summary.setText("" + alarm.label);
		mHour = alarm.hour;
		mMinutes = alarm.minutes;
		// The same rules as getAlarm: both values set means yearly, a day alone means monthly.
		// Only otherwise is the stored week mask loaded. In the first two cases mNewDaysOfWeek
		// keeps the empty mask set in init, and the summary shows the monthly or yearly day.
		if (alarm.repeatDay > 0 && alarm.repeatMonth > 0) {
			repeatDay = alarm.repeatDay;
			repeatMonth = alarm.repeatMonth;
			alarm_repeat_summary.setText("每年" + repeatMonth + "月" + repeatDay + "号响铃");
		} else if (alarm.repeatDay > 0 && alarm.repeatMonth == 0) {
			repeatDay = alarm.repeatDay;
			alarm_repeat_summary.setText("每月" + repeatDay + "号响铃");
		} else {
			mNewDaysOfWeek = alarm.daysOfWeek;
			alarm_repeat_summary.setText(mNewDaysOfWeek.toString(context, true));
		}
		// The start date becomes choosedate, so a start text longer than five characters reopens
		// the date picker on that date.
		choosedate = alarm.startTime;
		mEndTime = alarm.endTime;
		alarm_vibrate_checker.setChecked(alarm.vibrate);
		// alarm.alert must be non-null here. If no ringtone title can be resolved for it, the
		// summary below falls back to empty text.
		alertUri = alarm.alert.toString();
		try {
			alarm_ring_summary.setText("" + RingtoneManager.getRingtone(context, alarm.alert).getTitle(context));
		} catch (Exception e) {
			alarm_ring_summary.setText("");
		}
		// Both summaries are refreshed last, because updateTime reads hour, minutes, mask, start
		// and end, and all of them must already be loaded.
		updateTime();
		updateDate();
	}

	// 返回值处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Only the ring picker result is handled. Any exception is swallowed and leaves the
			// ring as it was, including a null data intent or a missing "title" or "path".
			if (requestCode == 3) {
				Bundle bundle = data.getExtras();
				String name = bundle.getString("title");
				String path = bundle.getString("path");
				// An empty title keeps the previous ring.
				if (name.length() > 0) {
					// The "client" path is the silent choice, which AlarmRingService plays as no sound.
					if (path.equals("client")) {
						alarm_ring_summary.setText("静音");
						alertUri = path;
					} else {
						alarm_ring_summary.setText("" + name);
						alertUri = path;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("tag", "SelfActivity onKeyDown");
		// Returning true consumes every key press, and only back acts, by closing the screen.
		switch (keyCode) {
		case 0x04: // back
			this.finish();
			break;
		}
		return true;
	}

	/**
	 * Date-only picker with the year range 2000 to 2900. Its listener gets 1-based months, judging
	 * by the 1 subtracted before Calendar.MONTH is set. Like the date row, it stores the formatted
	 * date in choosedate and enables the alarm.
	 */
	private void showDatePicker(int type) {
		MyDateTimePickerDialog.OnDateTimeSetListener dateListener = new MyDateTimePickerDialog.OnDateTimeSetListener() {
			public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
				Alarms.cal = Calendar.getInstance();
				Alarms.cal.set(Calendar.YEAR, year);
				Alarms.cal.set(Calendar.MONTH, monthOfYear - 1);
				Alarms.cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				String newdate = Alarms.ALARMFORMAT.format(Alarms.cal.getTime());
				choosedate = newdate;
				updateDate();
				enable_alarm_checker.setChecked(true);
			}
		};
		MyDateTimePickerDialog mdialog = new MyDateTimePickerDialog(context, 2000, 2900, dateListener, 3, "日期设置",
				true, 0L, dialogWidth);
	}

	private void updateTime() {
		Log.v("schedule", "updateTime " + mId);
		// Alarms.formatTime receives hour, minutes, mask, start date and end time. The summary
		// shows those values as they were at this call.
		alarm_time_summary.setText(""
				+ Alarms.formatTime(this, mHour, mMinutes, mNewDaysOfWeek, choosedate, mEndTime));
	}

	private void updateDate() {
		Log.v("schedule", "updateDate " + mId);
		date_text.setText(choosedate + "");
	}

	/**
	 * Builds a new Alarm from the screen state for upload. id is always -1, and oid carries the
	 * identity passed in by the caller.
	 */
	private Alarm getAlarm() {
		Alarm alarm = new Alarm();
		alarm.id = -1;
		alarm.oid = alarmOid;
		alarm.enabled = enable_alarm_checker.isChecked();
		alarm.hour = mHour;
		alarm.minutes = mMinutes;
		alarm.daysOfWeek = mNewDaysOfWeek;
		alarm.repeatType = repeatType;
		alarm.repeatMonth = repeatMonth;
		alarm.repeatDay = repeatDay;
		alarm.startTime = choosedate;
		// Every saved alarm gets this fixed end date, whatever mEndTime holds.
		alarm.endTime = "2038-01-19";
		alarm.vibrate = alarm_vibrate_checker.isChecked();
		alarm.label = alarm_label_summary.getText() + "";
		alarm.alert = Uri.parse(alertUri);
		// 0 means no creator was loaded, so the current user's selfId is used.
		alarm.creator = mCreator == 0 ? (int) ApplicationApp.selfId : mCreator;

		// Type precedence is yearly, then monthly, then the week mask. repeatDay 15 with
		// repeatMonth 3 gives "year". repeatDay 15 with repeatMonth 0 gives "month", even though
		// the month row sets all seven mask days. With none of these, repeatType as set by the
		// repeat dialog is kept.
		if (alarm.repeatDay > 0 && alarm.repeatMonth > 0) {
			alarm.repeatType = "year";
		} else if (alarm.repeatDay > 0 && alarm.repeatMonth == 0) {
			alarm.repeatType = "month";
		} else if (alarm.daysOfWeek.isRepeatSet()) {
			alarm.repeatType = "week";
		}
		return alarm;
	}

	private void deleteAlarm() {
		// Only the confirm button deletes, using mId on the server. The screen stays open
		// afterwards, and any exception is printed.
		BaseDialog askdialog = new BaseDialog(context, BaseDialog.DIALOG_BASE, new BaseDialogListener() {
			public void OnClick(View view, String editTextStr) {
				if (view.getId() == R.id.dialogsure) {
					try {
						Alarms.deleteServerAlarm(SetAlarm.this, mId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		askdialog.setContentText("确定删除此闹钟？");
		askdialog.show();
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The catch keeps that from stopping super.onDestroy.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Format the string to display for the toast popup
	 */
	static String formatToast(Context context, long timeInMillis) {
		// Whole units are taken by integer division: total hours, minutes within the hour, then
		// days split off the hours. Example: a delta of 93,900,000 ms gives 26 hours and 5
		// minutes, so days 1, hours 2 and minutes 5.
		long delta = timeInMillis - System.currentTimeMillis();

		long hours = delta / (1000 * 60 * 60);
		long minutes = delta / (1000 * 60) % 60;
		long days = hours / 24;
		hours = hours % 24;

		String daySeq = (days == 0) ? "" : (days == 1) ? context.getString(R.string.day)
				: context.getString(R.string.days, Long.toString(days));

		String minSeq = (minutes == 0) ? "" : (minutes == 1) ? context.getString(R.string.minute)
				: context.getString(R.string.minutes, Long.toString(minutes));

		String hourSeq = (hours == 0) ? "" : (hours == 1) ? context.getString(R.string.hour)
				: context.getString(R.string.hours, Long.toString(hours));

		boolean dispDays = days > 0;
		boolean dispHour = hours > 0;
		boolean dispMinute = minutes > 0;

		// Bit 1 marks days, 2 marks hours and 4 marks minutes, so the example above picks index 7.
		// A past time makes every part non-positive and gives index 0.
		int index = (dispDays ? 1 : 0) | (dispHour ? 2 : 0) | (dispMinute ? 4 : 0);

		// R.array.alarm_set must hold eight formats, one per index. Each takes the day, hour and
		// minute texts in that order.
		String[] formats = context.getResources().getStringArray(R.array.alarm_set);
		return String.format(formats[index], daySeq, hourSeq, minSeq);
	}

	class AlarmRepeatDialog_Weeks {
		BaseDialog weekDialog;
		/**
		 * Filled from mNewDaysOfWeek when the dialog object is created. Indices 0 to 6 map to the
		 * Monday to Sunday checkboxes below.
		 */
		boolean[] checkedWeeks = mNewDaysOfWeek.getBooleanArray();
		RelativeLayout monday, tuesday, wednesday, thursday, friday, saturday, sunday;
		CheckBox monday_checker, tuesday_checker, wednesday_checker, thursday_checker, friday_checker,
				saturday_checker, sunday_checker;

		TextView title;
		TextView content;

		int dialogWidth;
		Context context;
		private LayoutInflater factory;

		public AlarmRepeatDialog_Weeks(Context context, int dialogWidth) {
			this.context = context;
			this.dialogWidth = dialogWidth;
			// The constructor shows the dialog at once, so callers only create it.
			show();
		}

		public void show() {
			try {
				factory = LayoutInflater.from(context);
				View loadingView = factory.inflate(R.layout.dialoglayout4repeatalarms_weeks, null);
				weekDialog = new BaseDialog(context, BaseDialog.DIALOG_SELF_DEFINE, new BaseDialogListener() {
					public void OnClick(View view, String editTextStr) {
						if (view.getId() == R.id.dialogsure) {
							// Only the confirm button copies all seven entries into mNewDaysOfWeek
							// and redraws the repeat summary. Other buttons skip the copy.
							for (int i = 0; i < checkedWeeks.length; i++) {
								mNewDaysOfWeek.set(i, checkedWeeks[i]);
							}
							alarm_repeat_summary.setText(""
									+ mNewDaysOfWeek.toString(AlarmRepeatDialog_Weeks.this.context, true));
						}
					}
				});
				weekDialog.setCancelable(true);
				weekDialog.setCanceledOnTouchOutside(true);
				weekDialog.setSelfDefineView(loadingView);
				weekDialog.setTitleText("自定义周期");
				weekDialog.setButtonText("确定", "取消");
				// title is found in the inflated view, so setTitle works only after show has run.
				title = (TextView) loadingView.findViewById(R.id.dialogtitle);

				monday = (RelativeLayout) loadingView.findViewById(R.id.monday);
				tuesday = (RelativeLayout) loadingView.findViewById(R.id.tuesday);
				wednesday = (RelativeLayout) loadingView.findViewById(R.id.wednesday);
				thursday = (RelativeLayout) loadingView.findViewById(R.id.thursday);
				friday = (RelativeLayout) loadingView.findViewById(R.id.friday);
				saturday = (RelativeLayout) loadingView.findViewById(R.id.saturday);
				sunday = (RelativeLayout) loadingView.findViewById(R.id.sunday);
				monday_checker = (CheckBox) loadingView.findViewById(R.id.monday_checker);
				tuesday_checker = (CheckBox) loadingView.findViewById(R.id.tuesday_checker);
				wednesday_checker = (CheckBox) loadingView.findViewById(R.id.wednesday_checker);
				thursday_checker = (CheckBox) loadingView.findViewById(R.id.thursday_checker);
				friday_checker = (CheckBox) loadingView.findViewById(R.id.friday_checker);
				saturday_checker = (CheckBox) loadingView.findViewById(R.id.saturday_checker);
				sunday_checker = (CheckBox) loadingView.findViewById(R.id.sunday_checker);

				monday_checker.setChecked(checkedWeeks[0]);
				tuesday_checker.setChecked(checkedWeeks[1]);
				wednesday_checker.setChecked(checkedWeeks[2]);
				thursday_checker.setChecked(checkedWeeks[3]);
				friday_checker.setChecked(checkedWeeks[4]);
				saturday_checker.setChecked(checkedWeeks[5]);
				sunday_checker.setChecked(checkedWeeks[6]);

				// Each day row flips its checkbox and records the same state at the matching index
				// of checkedWeeks. That array is what confirm writes back.
				monday.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (monday_checker.isChecked()) {
							monday_checker.setChecked(false);
							checkedWeeks[0] = false;
						} else {
							monday_checker.setChecked(true);
							checkedWeeks[0] = true;
						}
					}
				});
				tuesday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (tuesday_checker.isChecked()) {
							tuesday_checker.setChecked(false);
							checkedWeeks[1] = false;
						} else {
							tuesday_checker.setChecked(true);
							checkedWeeks[1] = true;
						}
					}
				});
				wednesday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (wednesday_checker.isChecked()) {
							wednesday_checker.setChecked(false);
							checkedWeeks[2] = false;
						} else {
							wednesday_checker.setChecked(true);
							checkedWeeks[2] = true;
						}
					}
				});
				thursday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (thursday_checker.isChecked()) {
							thursday_checker.setChecked(false);
							checkedWeeks[3] = false;
						} else {
							thursday_checker.setChecked(true);
							checkedWeeks[3] = true;
						}
					}
				});
				friday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (friday_checker.isChecked()) {
							friday_checker.setChecked(false);
							checkedWeeks[4] = false;
						} else {
							friday_checker.setChecked(true);
							checkedWeeks[4] = true;
						}
					}
				});
				saturday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (saturday_checker.isChecked()) {
							saturday_checker.setChecked(false);
							checkedWeeks[5] = false;
						} else {
							saturday_checker.setChecked(true);
							checkedWeeks[5] = true;
						}
					}
				});
				sunday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (sunday_checker.isChecked()) {
							sunday_checker.setChecked(false);
							checkedWeeks[6] = false;
						} else {
							sunday_checker.setChecked(true);
							checkedWeeks[6] = true;
						}
					}
				});

				weekDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public int getDialogWidth() {
			return dialogWidth;
		}

		public void setDialogWidth(int dialogWidth) {
			this.dialogWidth = dialogWidth;
		}

		public void setTitle(String str) {
			title.setText(str + "");
		}

		public TextView getContent() {
			return content;
		}

		public void setContent(TextView content) {
			this.content = content;
		}
	}

	class AlarmRepeatDialog {
		RelativeLayout alert_once, alert_everyday, alert_everyweek, alert_month, alert_year;
		CheckBox alert_once_checker, alert_everyday_checker, alert_everyweek_checker, alert_month_checker,
				alert_year_checker;
		int defaultWhich = 0;
		final Calendar c = Calendar.getInstance();
		BaseDialog repeatDialog;

		TextView title;
		TextView content;

		int dialogWidth;
		Context context;
		private LayoutInflater factory;

		/**
		 * init overwrites the defaultWhich passed in, so the preselected row always reflects the
		 * current repeat state.
		 */
		public AlarmRepeatDialog(Context context, int dialogWidth, int defaultWhich) {
			this.context = context;
			this.dialogWidth = dialogWidth;
			this.defaultWhich = defaultWhich; // 0 for no repeat, 1 for day
			// ,2 for week,3 for
			// month,4 for year
			init();
			show();
		}

		public void init() {
			// Example: repeatDay 10 with repeatMonth 0 gives 3, the monthly row. A mask coded 127
			// with no day or month gives 1, the every-day row.
			if (repeatDay > 0 && repeatMonth > 0) {
				defaultWhich = 4;
			} else if (repeatDay > 0 && repeatMonth == 0) {
				defaultWhich = 3;
			} else if (repeatDay == 0 && repeatMonth == 0) {
				if (mNewDaysOfWeek.isRepeatSet()) {
					if (mNewDaysOfWeek.getCoded() == 127) { // 127: all seven days set
						defaultWhich = 1;
					} else {
						defaultWhich = 2;
					}
				} else {
					defaultWhich = 0;
				}
			} else {
				defaultWhich = 0;
			}
		}

		public void show() {
			try {
				factory = LayoutInflater.from(context);
				View loadingView = factory.inflate(R.layout.dialoglayout4repeatalarms, null);
				repeatDialog = new BaseDialog(context, BaseDialog.DIALOG_SELF_DEFINE, new BaseDialogListener() {
					public void OnClick(View view, String editTextStr) {
						if (view.getId() == R.id.dialogsure) {
							// Confirm handles only the once and every-day choices. Week, month and
							// year act as soon as their row is tapped and close this dialog. A
							// checked once row is saved as one-time, with all seven days cleared;
							// any other checked row keeps the current repeat.
							if (alert_everyday_checker.isChecked()) {
								setDaysOfWeekBeTheSame(true);
								repeatDay = 0;
								repeatMonth = 0;
								alarm_repeat_summary.setText("每天响铃");
							} else if (alert_once_checker.isChecked()) {
								setDaysOfWeekBeTheSame(false);
								repeatDay = 0;
								repeatMonth = 0;
								alarm_repeat_summary.setText("响铃一次");
							}
						}
					}
				});
				repeatDialog.setCancelable(true);
				repeatDialog.setCanceledOnTouchOutside(true);
				repeatDialog.setButtonText("确定", "");
				repeatDialog.setSelfDefineView(loadingView);
				repeatDialog.setTitleText("重复设置");
				title = (TextView) loadingView.findViewById(R.id.dialogtitle);

				alert_once = (RelativeLayout) loadingView.findViewById(R.id.alert_once);
				alert_everyday = (RelativeLayout) loadingView.findViewById(R.id.alert_everyday);
				alert_everyweek = (RelativeLayout) loadingView.findViewById(R.id.alert_everyweek);
				alert_month = (RelativeLayout) loadingView.findViewById(R.id.alert_everymonth);
				alert_year = (RelativeLayout) loadingView.findViewById(R.id.alert_everyyear);
				alert_once_checker = (CheckBox) loadingView.findViewById(R.id.alert_once_checker);
				alert_everyday_checker = (CheckBox) loadingView.findViewById(R.id.alert_everyday_checker);
				alert_everyweek_checker = (CheckBox) loadingView.findViewById(R.id.alert_everyweek_checker);
				alert_month_checker = (CheckBox) loadingView.findViewById(R.id.alert_everymonth_checker);
				alert_year_checker = (CheckBox) loadingView.findViewById(R.id.alert_everyyear_checker);

				// Exactly one box starts checked, and each row listener below unchecks the other
				// four, so the boxes act as a single choice.
				if (defaultWhich == 0) {
					alert_once_checker.setChecked(true);
				} else if (defaultWhich == 1) {
					alert_everyday_checker.setChecked(true);
				} else if (defaultWhich == 2) {
					alert_everyweek_checker.setChecked(true);
				} else if (defaultWhich == 3) {
					alert_month_checker.setChecked(true);
				} else if (defaultWhich == 4) {
					alert_year_checker.setChecked(true);
				}

				// The once and every-day rows change only the checkboxes and repeatType. The mask,
				// repeatDay and repeatMonth change when confirm is pressed.
				alert_once.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert_once_checker.setChecked(true);
						alert_everyday_checker.setChecked(false);
						alert_everyweek_checker.setChecked(false);
						alert_month_checker.setChecked(false);
						alert_year_checker.setChecked(false);
						repeatType = "no";
					}
				});
				alert_everyday.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert_once_checker.setChecked(false);
						alert_everyday_checker.setChecked(true);
						alert_everyweek_checker.setChecked(false);
						alert_month_checker.setChecked(false);
						alert_year_checker.setChecked(false);
						repeatType = "day";
					}
				});
				alert_everyweek.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert_once_checker.setChecked(false);
						alert_everyday_checker.setChecked(false);
						alert_everyweek_checker.setChecked(true);
						alert_month_checker.setChecked(false);
						alert_year_checker.setChecked(false);
						repeatType = "week";
						// An empty mask is set to all false before the week dialog reads it, while
						// a mask with days keeps them so that dialog opens on them. repeatDay and
						// repeatMonth are cleared so getAlarm does not take this as monthly or
						// yearly.
						if (mNewDaysOfWeek.isRepeatSet()) {

						} else {
							setDaysOfWeekBeTheSame(false);
						}
						repeatDay = 0;
						repeatMonth = 0;
						// The week dialog copies the mask when it is created, so it has to be
						// built after the lines above.
						AlarmRepeatDialog_Weeks alarmDialog = new AlarmRepeatDialog_Weeks(context, dialogWidth);
						repeatDialog.dismiss();
					}
				});
				alert_month.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert_once_checker.setChecked(false);
						alert_everyday_checker.setChecked(false);
						alert_everyweek_checker.setChecked(false);
						alert_month_checker.setChecked(true);
						alert_year_checker.setChecked(false);
						repeatType = "month";
						// All seven days are set here, but getAlarm checks repeatDay first, so the
						// mask is ignored once a day is picked. If the date picker is dismissed,
						// repeatDay and repeatMonth keep their old values.
						setDaysOfWeekBeTheSame(true);
						repeatByMonth();
						repeatDialog.dismiss();
					}
				});
				alert_year.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert_once_checker.setChecked(false);
						alert_everyday_checker.setChecked(false);
						alert_everyweek_checker.setChecked(false);
						alert_month_checker.setChecked(false);
						alert_year_checker.setChecked(true);
						repeatType = "year";
						setDaysOfWeekBeTheSame(true);
						repeatByYear();
						repeatDialog.dismiss();
					}
				});

				repeatDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * true gives every day and false gives no day. Both confirm and the week, month and year
		 * rows rely on this.
		 */
		public void setDaysOfWeekBeTheSame(boolean status) {
			// sets all seven days of the week to status
			mNewDaysOfWeek.set(0, status);
			mNewDaysOfWeek.set(1, status);
			mNewDaysOfWeek.set(2, status);
			mNewDaysOfWeek.set(3, status);
			mNewDaysOfWeek.set(4, status);
			mNewDaysOfWeek.set(5, status);
			mNewDaysOfWeek.set(6, status);
		}

		/**
		 * Only the day of the picked date is kept. repeatMonth 0 makes getAlarm classify the alarm
		 * as monthly.
		 */
		public void repeatByMonth() {
			Calendar iniTime = Calendar.getInstance();
			Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					repeatDay = dayOfMonth;
					repeatMonth = 0;
					alarm_repeat_summary.setText("每月" + dayOfMonth + "号响铃");
				}
			}, iniTime.get(Calendar.YEAR), iniTime.get(Calendar.MONTH), iniTime.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}

		/**
		 * The picker's month is 0-based, so choosing the third month gives 2, which is stored as
		 * repeatMonth 3.
		 */
		public void repeatByYear() {
			Calendar iniTime = Calendar.getInstance();
			Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					repeatDay = dayOfMonth;
					repeatMonth = month + 1;
					alarm_repeat_summary.setText("每年" + repeatMonth + "月" + repeatDay + "号响铃");
				}
			}, iniTime.get(Calendar.YEAR), iniTime.get(Calendar.MONTH), iniTime.get(Calendar.DAY_OF_MONTH));
			dialog.show();
		}

		/**
		 * Returns the outer activity's field, which every row of this dialog writes.
		 */
		public String getRepeatType() {
			return repeatType;
		}

		public Dialog getrepeatDialogDialog() {
			return repeatDialog;
		}

		public void setrepeatDialogDialog(BaseDialog repeatDialog) {
			this.repeatDialog = repeatDialog;
		}

		public int getDialogWidth() {
			return dialogWidth;
		}

		public void setDialogWidth(int dialogWidth) {
			this.dialogWidth = dialogWidth;
		}

		public void setTitle(String str) {
			title.setText(str + "");
		}

		public TextView getContent() {
			return content;
		}

		public void setContent(TextView content) {
			this.content = content;
		}
	}

	/**
	 * Registered in addListener for the custom action and unregistered in onDestroy. It closes the
	 * screen when the "action" extra is "exit" or "close". A missing extra or action ends in the
	 * catch.
	 */
	private class MyReceiver extends BroadcastReceiver {
		// 接收到广播后，做的一些事情
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				if (intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER")) {
					if (bundle.getString("action").equals("exit")
							|| bundle.getString("action").equals("close")) {
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
