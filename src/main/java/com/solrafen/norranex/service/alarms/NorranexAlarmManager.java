/*
 * Schedules alarm records with the system AlarmManager and routes their firing to
 * StartAlarmService. Each record maps to a broadcast PendingIntent keyed by its id, so activate,
 * deactivate and update all address the same pending alarm. Snoozes of repeating records use the
 * negated id so they stay separate from the repeating alarm. One-shot records get a single exact
 * alarm, while repeating and daily records get a repeating alarm whose first trigger is moved past
 * the current time. The nested Receiver passes fired alarms to StartAlarmService under a wake
 * lock, and after a reboot it schedules the active records again through scheduleAlarms.
 */
package com.solrafen.norranex.service.alarms;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.solrafen.norranex.database.orm.AlarmHelper;
import com.solrafen.norranex.database.orm.AlarmRecord;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class NorranexAlarmManager {

    /**
     * Loads the active records and schedules each one. A query failure is logged and the helper is
     * closed in every case, so records scheduled before the failure stay scheduled.
     */
    public static void scheduleAlarms(Context context) {
        AlarmHelper helper = new AlarmHelper(context);
        try {
            for (AlarmRecord record : helper.getActiveAlarms()) {
                activateAlarm(context, record);
            }
        } catch (SQLException e) {
            Timber.e(e, "");
        } finally {
            helper.close();
        }
    }

    public static void activateAlarm(Context context, AlarmRecord alarmRecord) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingAlarmIntent(context, alarmRecord);

        switch (alarmRecord.getType()) {
            case ONE_SHOT:
                // A one-shot whose start time is now or already past is not scheduled at all.
                if (alarmRecord.getStartTime().compareTo(Calendar.getInstance().getTime()) > 0)
                    setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, alarmRecord.getStartTime().getTime(), pendingIntent);
                break;
            case REPEATBLE:
            case ALARM:
                // Repeating kinds start at their first occurrence after now, because a repeating
                // alarm with a past trigger time would fire at once.
                Date date = calcFirstOccurrence(alarmRecord);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), getRepeatPeriod(alarmRecord), pendingIntent);
                break;

        }

    }

    /**
     * Extras do not take part in PendingIntent matching, so the intent rebuilt from the same id
     * matches the one held by the system alarm, and cancelling it stops that alarm.
     */
    public static void deactivateAlarm(Context context, AlarmRecord alarmRecord) {
        getPendingAlarmIntent(context, alarmRecord).cancel();
    }

    /**
     * Cancels first and re-activates only active records, so an inactive record ends with no
     * pending alarm.
     */
    public static void updateAlarm(Context context, AlarmRecord alarmRecord) {
        deactivateAlarm(context, alarmRecord);
        if (alarmRecord.isActive())
            activateAlarm(context, alarmRecord);
    }

    public static void snoozeAlarm(Context context, AlarmRecord alarmRecord, int snoozeNumber) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Negating the id gives the snooze its own request code, so FLAG_UPDATE_CURRENT does not
        // overwrite the repeating alarm's PendingIntent. The id is restored afterwards for the
        // caller.
        if (alarmRecord.getType() != AlarmRecord.Type.ONE_SHOT)
            alarmRecord.setId(-alarmRecord.getId());
        Intent intent = createAlarmIntent(context, alarmRecord);
        intent.putExtra("snooze-number", snoozeNumber);
        PendingIntent pendingIntent = createPendingIntent(context, intent, alarmRecord);
        if (alarmRecord.getType() != AlarmRecord.Type.ONE_SHOT)
            alarmRecord.setId(-alarmRecord.getId());
        Calendar date = Calendar.getInstance();
        date.add(Calendar.SECOND, alarmRecord.getSnoozeDuraionInSec());
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime().getTime(), pendingIntent);
    }

    /**
     * Daily alarms step in whole days and repeating ones in their repeat period in seconds; any
     * other type keeps its start time.
     */
    private static Date calcFirstOccurrence(AlarmRecord alarmRecord) {
        if (alarmRecord.getType() == AlarmRecord.Type.ALARM) {
            return addSecondsWhileInPast(alarmRecord.getStartTime(), (int) (AlarmManager.INTERVAL_DAY / 1000));
        } else if (alarmRecord.getType() == AlarmRecord.Type.REPEATBLE) {
            return addSecondsWhileInPast(alarmRecord.getStartTime(), alarmRecord.getRepeatPeriodInSec());
        } else {
            return alarmRecord.getStartTime();
        }
    }

    /**
     * Moves a date that is now or in the past forward by the smallest whole number of steps that
     * puts it after now, then truncates it to the minute. For example, with a start of 08:00:00,
     * now at 10:30:00 and a step of 3600 s, 9000 / 3600 = 2, so 3 steps are added, giving
     * 11:00:00. A date equal to now still moves one step, and a future date is returned unchanged.
     * secondsToAdd must be greater than zero.
     */
    private static Date addSecondsWhileInPast(Date date, int secondsToAdd) {
        Date now = Calendar.getInstance().getTime();
        Calendar Cal = Calendar.getInstance();
        Cal.setTime(date);
        if (date.compareTo(now) <= 0) {
            int times = (int) ((now.getTime() - date.getTime()) / 1000 / secondsToAdd);
            Cal.add(Calendar.SECOND, (times + 1) * secondsToAdd);
            Cal.set(Calendar.SECOND, 0);
            Cal.set(Calendar.MILLISECOND, 0);
            date = Cal.getTime();
        }
        return date;
    }

    private static PendingIntent getPendingAlarmIntent(Context context, AlarmRecord alarmRecord) {
        Intent intent = createAlarmIntent(context, alarmRecord);
        return createPendingIntent(context, intent, alarmRecord);
    }

    /**
     * The record id becomes the request code, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing PendingIntent with that code, so the newest record data is delivered.
     */
    private static PendingIntent createPendingIntent(Context context, Intent intent, AlarmRecord alarmRecord) {
        return PendingIntent.getBroadcast(context, alarmRecord.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Receiver checks this action before forwarding, and StartAlarmService unwraps the record from
     * the "alarm-wrapper" bundle.
     */
    private static Intent createAlarmIntent(Context context, AlarmRecord alarmRecord) {
        Intent intent = new Intent("com.solrafen.norranex.service.alarms.NorranexAlarmManager.START_ALARM_ACTION");
        intent.setClass(context, Receiver.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarm", alarmRecord);
        intent.putExtra("alarm-wrapper", bundle);

        return intent;
    }

    /**
     * Returns milliseconds as the repeat count times the unit length. For example, a repeat period
     * of 3 with HOURLY gives 3 × 3,600,000 = 10,800,000, and MINUTE uses 3,600,000 / 60 = 60,000.
     * A unit the switch does not handle leaves the multiplier at 0, so the result is 0.
     */
    private static long getRepeatPeriod(AlarmRecord alarmRecord) {
        long concreteRepeatPeriod = 0;
        if (alarmRecord.getType() == AlarmRecord.Type.ALARM) {
            return AlarmManager.INTERVAL_DAY;
        } else {
            switch (alarmRecord.getRepeatUnit()) {
                case HOURLY:
                    concreteRepeatPeriod = AlarmManager.INTERVAL_HOUR;
                    break;
                case DAILY:
                    concreteRepeatPeriod = AlarmManager.INTERVAL_DAY;
                    break;
                case WEEKLY:
                    concreteRepeatPeriod = AlarmManager.INTERVAL_DAY * 7;
                    break;
                case MINUTE:
                    concreteRepeatPeriod = AlarmManager.INTERVAL_HOUR / 60;
                    break;
            }
            return alarmRecord.getRepeatPeriod() * concreteRepeatPeriod;
        }

    }

    /**
     * Handles both the alarm broadcast and the boot broadcast. startWakefulService holds a wake
     * lock until StartAlarmService calls completeWakefulIntent.
     */
    public static class Receiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Timber.d("Call receiver");

            if (!(context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)) {
                Timber.d("Reminder permission is not granted");
                return;
            }

            if (intent.getAction().equals("com.solrafen.norranex.service.alarms.NorranexAlarmManager.START_ALARM_ACTION")) {
                Timber.d("Start service");
                Intent startServiceIntent = new Intent(context, StartAlarmService.class);
                startServiceIntent.putExtras(intent.getExtras());
                startWakefulService(context, startServiceIntent);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // System alarms are cleared on reboot, so all active records are scheduled again
                // here.
                scheduleAlarms(context);
            } else {
                Timber.d("not start service");
            }
        }
    }

    /**
     * Uses the strongest exact-timing call the platform offers: exact even while idle from
     * Marshmallow on, exact from KitKat on, and plain set before that.
     */
    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (isAtLeastMarshmallow()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    private static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
