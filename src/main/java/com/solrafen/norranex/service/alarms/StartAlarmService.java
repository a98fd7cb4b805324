/*
 * Runs on a worker thread for each fired alarm. It unwraps the AlarmRecord and snooze number
 * forwarded by NorranexAlarmManager.Receiver and decides whether to open AlarmActivity. It
 * releases the Receiver's wake lock when done.
 */
package com.solrafen.norranex.service.alarms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.ui.activities.AlarmActivity;

import java.util.Calendar;

import timber.log.Timber;

public class StartAlarmService extends IntentService {

	public StartAlarmService() {
		super("StartAlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Timber.d("Start handle intent");
		Bundle wrapper = intent.getBundleExtra("alarm-wrapper");
		int snoozeNumber = intent.getIntExtra("snooze-number", 0);
		AlarmRecord alarm = (AlarmRecord) wrapper.getSerializable("alarm");
		boolean startAlarmActivity = true;
		switch (alarm.getType()) {
			case ALARM:
				Calendar cal = Calendar.getInstance();
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
				// to 6 for the active-day check. The case then falls through to the shared break.
				int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
				startAlarmActivity = alarm.getActiveDays().contains(day);
			case REPEATBLE:
			case ONE_SHOT:
				break;
			default:
				startAlarmActivity = false;
		}
		if (startAlarmActivity) {
			Intent startIntent = new Intent(this, AlarmActivity.class);
			startIntent.putExtra("alarm", alarm);
			startIntent.putExtra("snooze-number", snoozeNumber);
			// NEW_TASK is required to start an activity from a service context.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			Timber.d("Start alarm activity");
			startActivity(startIntent);
		}
		Timber.d("complete wakeful intent");
		NorranexAlarmManager.Receiver.completeWakefulIntent(intent);
	}
}
