/*
 * Full-screen activity that shows a scheduled alarm over the lock screen and lets the user snooze
 * or dismiss it. The alarm arrives as the "intent.extra.alarm" parcelable and is refreshed from
 * the content resolver by id. The snooze and dismiss buttons, and snooze, dismiss or alarm_killed
 * broadcasts caught by mReceiver, all end in snooze() or dismiss(). Both paths stop the
 * ALARM_ALERT service and finish the activity. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.elbefen.medicalcenter.schedule;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.R;

import java.util.Calendar;

public class AlarmAlertFullScreen extends Activity {

    /**
     * Intent extra key. When it is true, the screen-on and keep-on window flags are not added.
     */
    protected static final String SCREEN_OFF = "screen_off";
    protected Alarm mAlarm;

    /**
     * Preferences are stored as strings, so the default is a string that snooze() parses into
     * minutes.
     */
    private static final String DEFAULT_SNOOZE = "10";
    private static final String DEFAULT_VOLUME_BEHAVIOR = "6";

    private int mVolumeBehavior;
     /**
      * Static reference set in onCreate. It is passed to Alarms from the dismiss button and from
      * dismiss().
      */
     private static Context context;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context = this;
        try {
            mAlarm = (Alarm) getIntent().getParcelableExtra(
                    "intent.extra.alarm");
            try {
                // If this lookup throws, the parceled copy stays in mAlarm. If it returns null,
                // mAlarm becomes null.
                mAlarm=Alarms.getAlarm(getContentResolver(),
                    mAlarm.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String vol = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("volume_button_setting",
                            DEFAULT_VOLUME_BEHAVIOR);
            mVolumeBehavior = Integer.parseInt(vol);

            // Window features must be requested before updateLayout calls setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            final Window win = getWindow();
            win.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // Turn on the screen unless launched with the screen-off extra.
            if (!getIntent().getBooleanExtra(
                    AlarmAlertFullScreen.SCREEN_OFF,
                    false)) {
                win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            }
            // update view
            updateLayout();


            // These are the three actions mReceiver distinguishes, and any other action falls to
            // its id-match branch.
            IntentFilter filter = new IntentFilter("com.elbefen.medicalcenter.schedule.alarm_killed");
            filter.addAction("com.elbefen.medicalcenter.schedule.ALARM_SNOOZE");
            filter.addAction("com.elbefen.medicalcenter.schedule.ALARM_DISMISS");
            registerReceiver(mReceiver, filter);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("tag","Alarm BroadcastReceiver action="+action);
            if (action.equals("com.elbefen.medicalcenter.schedule.ALARM_SNOOZE")) {
             snooze();
            } else if (action.equals("com.elbefen.medicalcenter.schedule.ALARM_DISMISS")) {
         	   dismiss(true);
            } else {
                Alarm alarm = (Alarm) intent.getParcelableExtra(
                        "intent.extra.alarm");
                // Dismiss if the broadcast concerns the alarm being shown.
                if (alarm != null && mAlarm != null && mAlarm.id == alarm.id) {
              	   dismiss(true);
                }
            }
        }
    };

    /**
     * Needs a non-null mAlarm and the inflated alarm_alert layout, so every caller wraps it in
     * try.
     */
    private void setTitle() {
        String label = mAlarm.getLabelOrDefault(this);
        TextView alertContent = (TextView) findViewById(R.id.alertContent);
        alertContent.setText(label);
    }

    /**
     * Called when a new alarm intent arrives while this alert window is
     * still active.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v("schedule", "AlarmAlert.OnNewIntent()");
        // The new alarm is not reloaded from the provider, so only the label shown here changes.
        mAlarm = (Alarm) intent.getParcelableExtra("intent.extra.alarm");
        try {
            setTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        setContentView(inflater.inflate(R.layout.alarm_alert, null));
        /* snooze button: schedule a snooze alert */
        Button snooze = (Button) findViewById(R.id.snooze);
        // Gives the snooze button initial focus.
        snooze.requestFocus();
        snooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                snooze();
            }
        });

        /* dismiss button: close notification */
        findViewById(R.id.dismiss).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The next alert is scheduled before this one is dismissed.
                Alarms.setNextAlert(context);
        	   dismiss(true);
            }
        });
        /* Set the title from the passed in alarm */
        try {
            setTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Attempt to snooze this alert.
    private void snooze() {
        // onResume disables snooze when the alarm no longer exists, and a snooze request then
        // becomes a dismiss.
        if (!findViewById(R.id.snooze).isEnabled()) {
     	   dismiss(true);
            return;
        }
        final String snooze =
            PreferenceManager.getDefaultSharedPreferences(this)
            .getString("snooze_duration", DEFAULT_SNOOZE);
        // With the default "10", snoozeTime is now plus 1000*60*10 = 600000 ms.
        int snoozeMinutes = Integer.parseInt(snooze);

        final long snoozeTime = System.currentTimeMillis()
                + (1000 * 60 * snoozeMinutes);
        Alarms.saveSnoozeAlert(this, mAlarm.id,
                snoozeTime);
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);
          String label = mAlarm.getLabelOrDefault(this);
          label=getString(R.string.alarm_notify_snooze_label, label);
            final Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
            cancelSnooze.setAction("com.elbefen.medicalcenter.schedule.cancel_snooze");
            cancelSnooze.putExtra("alarm_id", mAlarm.id);
            // The request code and the notification id both use mAlarm.id. This keeps one snooze
            // notification per alarm, and it is what nm.cancel(mAlarm.id) in dismiss() removes.
            final PendingIntent broadcast = PendingIntent
                    .getBroadcast(this, mAlarm.id, cancelSnooze, 0);
            final NotificationManager nm = getNotificationManager();
            final Notification n = new Notification(
                    R.drawable.stat_notify_alarm,
                    label, 0);
            n.setLatestEventInfo(
                    this,
                    label,
                    getString(R.string.alarm_notify_snooze_text,
                            Alarms.formatTime(this, c)), broadcast);
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away, while
            // FLAG_AUTO_CANCEL clears it when tapped, which fires the cancel_snooze broadcast.
            n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
            nm.notify(mAlarm.id, n);

            final String displayTime = getString(
                    R.string.alarm_alert_snooze_set,snoozeMinutes);
            // Log the snooze time.
          Log.v("schedule", " AlarmAlertFullScreen" +displayTime);
            // Display the snooze minutes in a toast.
            Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();
            // Stops the service bound to the ALARM_ALERT action within this package, then closes
            // the alert.
            stopService(new Intent("com.elbefen.medicalcenter.schedule.ALARM_ALERT").setPackage(getPackageName()));
            Log.e("tag","snooze");
            finish();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Dismiss the active an alarm
    private void dismiss(boolean killed) {
        Log.e("tag","dismiss killed="+killed);
        try{
        final NotificationManager nm = getNotificationManager();
        // Without an alarm, ids are tried upward from 1 and the loop stops at the first cancel
        // that does not throw, with a cap of 999.
        if (mAlarm == null) {
            int i=1;
            while (i<1000) {
                try {
                    nm.cancel(i);
                    break;
                } catch (Exception e1) {
                    i++;
                }
            }
        } else {
            nm.cancel(mAlarm.id);
        }

        // If the alarm repeats neither weekly, daily nor monthly, then
        // disable the alarm
        if (!mAlarm.daysOfWeek.isRepeatSet() && 0 == mAlarm.repeatDay && 0 == mAlarm.repeatMonth) {
            Alarms.enableAlarm("dismiss",
            		context,
                    mAlarm.id, false);
        }
    } catch (Exception e1) {
    }
        // Any exception in the block above is ignored, so stopping the service and finishing
        // always happen.
        stopService(new Intent("com.elbefen.medicalcenter.schedule.ALARM_ALERT").setPackage(getPackageName()));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the alarm was deleted at some point, disable the snooze.
        try {
            // An alarm deleted while the alert was showing leaves snooze disabled. An exception,
            // such as mAlarm being null, dismisses the alert instead.
            if (Alarms.getAlarm(getContentResolver(),
                mAlarm.id) == null) {
                Button snooze = (Button) findViewById(R.id.snooze);
                snooze.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
      	   dismiss(true);
        }
    }

    @Override
    protected void onPause() {
        Log.e("schedule", "AlarmAlert.onPause()");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    	Log.e("schedule", "AlarmAlert.onDestroy()");
        // No longer care if the alarm was deleted.
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("tag","SelfActivity onKeyDown");
        // Returns false without calling super, so the Activity's default onKeyDown handling is
        // skipped.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch not handled by a child view.
        return true;
    }


}
