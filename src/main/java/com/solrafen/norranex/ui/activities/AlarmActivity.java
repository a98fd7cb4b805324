/*
 * Rings a reminder on its own screen and uses window flags to wake the display and show over the
 * lock screen. onCreate reads the record and snooze count from the intent and builds the views in
 * code. It then switches a one-shot reminder off in the database on its first ring and starts the
 * ringtone and vibration. Snooze hands the record back to NorranexAlarmManager with the count
 * raised by one. Both buttons end with finish(), and onDestroy stops the sound and vibration, so
 * they last as long as the screen does.
 */
package com.solrafen.norranex.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.norranex.database.orm.AlarmHelper;
import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.service.alarms.NorranexAlarmManager;
import com.solrafen.norranex.utils.Utils;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The screen of a reminder that fires: its name and text, its ringtone and vibration, and the
 * buttons that snooze or dismiss it. It shows over the lock screen and needs no loaded app.
 * Extras: "alarm" (the AlarmRecord) and "snooze-number" (how many times it was snoozed).
 */
public class AlarmActivity extends Activity {

    /**
     * Pattern of off/on pairs in milliseconds: no delay, 500 on, 500 off. With repeat index 0 it
     * loops from the start until cancel() in onDestroy.
     */
    private static final long[] VIBRATE_PATTERN = {0, 500, 500};

    private AlarmRecord alarm;
    private int snoozeNumber;
    private Ringtone ringtone;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Required extra: the views and the ringing below all dereference it.
        alarm = (AlarmRecord) getIntent().getSerializableExtra("alarm");
        // 0 when the extra is absent, meaning the reminder's first ring rather than a snoozed
        // repeat.
        snoozeNumber = getIntent().getIntExtra("snooze-number", 0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = Utils.getPixelsFromDp(this, 24);
        layout.setPadding(padding, padding, padding, padding);

        TextView nameView = new TextView(this);
        nameView.setTextSize(24);
        nameView.setGravity(Gravity.CENTER);
        nameView.setText(alarm.getName());
        layout.addView(nameView);

        TextView descriptionView = new TextView(this);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setText(alarm.getDescription());
        layout.addView(descriptionView);

        if (alarm.canSnooze()) {
            Button snoozeButton = new Button(this);
            snoozeButton.setText(Utils.getLocalString("snoozeButton", "Snooze"));
            snoozeButton.setOnClickListener(v -> {
                // The next ring carries the raised count, e.g. 0 becomes 1. That ring counts as a
                // snooze, so the one-shot switch-off below is not done again.
                NorranexAlarmManager.snoozeAlarm(this, alarm, snoozeNumber + 1);
                finish();
            });
            layout.addView(snoozeButton);
        }

        Button dismissButton = new Button(this);
        dismissButton.setText(Utils.getLocalString("dismissButton", "Dismiss"));
        dismissButton.setOnClickListener(v -> finish());
        layout.addView(dismissButton);

        setContentView(layout);

        // A reminder set to ring once is done once it has rung; the list shows it switched off.
        if (alarm.getType() == AlarmRecord.Type.ONE_SHOT && snoozeNumber == 0) {
            // A failed update is only logged. The helper is closed in finally either way, and the
            // reminder still rings.
            AlarmHelper helper = new AlarmHelper(this);
            try {
                alarm.setActive(false);
                helper.updateAlarm(alarm);
            } catch (SQLException e) {
                Timber.e(e);
            } finally {
                helper.close();
            }
        }
        startRinging();
    }

    private void startRinging() {
        // A blank stored URI falls back to the system's default alarm sound.
        Uri ringtoneUri = StringUtils.isNotBlank(alarm.getRingtoneUri())
                ? Uri.parse(alarm.getRingtoneUri())
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
        // getRingtone can return null when the URI gives no playable sound. The reminder then only
        // vibrates, if it is set to.
        if (ringtone != null) {
            // Alarm usage plays the sound on the alarm stream, so the alarm volume governs it.
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            ringtone.play();
        }
        if (alarm.isVibrate()) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_PATTERN, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs however the screen closes (snooze, dismiss or the system), so sound and vibration
        // never outlive it. Both fields stay null if they were never started.
        if (ringtone != null) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        super.onDestroy();
    }
}
