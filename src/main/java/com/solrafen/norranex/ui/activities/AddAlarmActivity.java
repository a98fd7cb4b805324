/*
 * Builds its whole form in code inside handleCreate: text fields, date and time buttons backed by
 * one Calendar, a once/weekly radio group, and seven day boxes shown only for weekly reminders.
 * The pickers write into startTime, and showStartTime refreshes both button labels from it. save
 * checks the name and, for weekly reminders, that at least one day is ticked. It then builds a
 * fresh AlarmRecord of the chosen type, copies the edited reminder's id, and returns the new
 * record as the result before finishing.
 */
package com.solrafen.norranex.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets a reminder: its name and text, its date and time, and whether it rings once or every week on
 * the chosen days. An "alarm" extra is the reminder to edit. The result carries the reminder in
 * the "alarm" extra; the reminders list stores and schedules it.
 */
public class AddAlarmActivity extends BaseActivity {

    /**
     * Snooze puts the alarm off by five minutes.
     */
    private static final int SNOOZE_DURATION_SEC = 5 * 60;

    /**
     * The reminder passed in for editing, or null for a new one. It is only read, for its values
     * and its id, and never changed here.
     */
    private AlarmRecord editedAlarm;
    /**
     * The single source of the chosen date and time: the picker callbacks change it, showStartTime
     * displays it, and save stores it.
     */
    private final Calendar startTime = Calendar.getInstance();

    private EditText nameEdit;
    private EditText descriptionEdit;
    private Button dateButton;
    private Button timeButton;
    private RadioButton weeklyButton;
    private LinearLayout daysLayout;
    /**
     * One box per weekday. The index 0 to 6 is both the position of the label in
     * DateTimeUtils.dayShortNames and the value stored in the active days.
     */
    private final CheckBox[] dayBoxes = new CheckBox[7];

    @Override
    public void handleCreate(Intent intent, Bundle savedInstanceState) {
        setTitle(Utils.getLocalString("reminderTitle", "Reminder"));
        // The extra must be an AlarmRecord or be absent, since anything else fails the cast.
        editedAlarm = (AlarmRecord) intent.getSerializableExtra("alarm");

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.getPixelsFromDp(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        scrollView.addView(layout);
        // The form sits in a ScrollView inside BaseActivity's content container, so fields below
        // the screen edge can still be reached.
        getContentContainer().addView(scrollView);

        nameEdit = new EditText(this);
        nameEdit.setHint(Utils.getLocalString("reminderName", "Name"));
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(nameEdit);

        descriptionEdit = new EditText(this);
        descriptionEdit.setHint(Utils.getLocalString("reminderText", "Text"));
        layout.addView(descriptionEdit);

        dateButton = new Button(this);
        dateButton.setOnClickListener(v -> new DatePickerDialog(this, (picker, year, month, day) -> {
            // Changes only the date and keeps the hour and minute. The month is zero-based here,
            // as Calendar expects.
            startTime.set(year, month, day);
            showStartTime();
        }, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH)).show());
        layout.addView(dateButton);

        timeButton = new Button(this);
        timeButton.setOnClickListener(v -> new TimePickerDialog(this, (picker, hour, minute) -> {
            startTime.set(Calendar.HOUR_OF_DAY, hour);
            startTime.set(Calendar.MINUTE, minute);
            showStartTime();
        }, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), false).show());
        layout.addView(timeButton);

        RadioGroup typeGroup = new RadioGroup(this);
        RadioButton onceButton = new RadioButton(this);
        // RadioGroup.check and the change listener work by view id, so each button needs a
        // generated id.
        onceButton.setId(View.generateViewId());
        onceButton.setText(Utils.getLocalString("reminderOnce", "Once"));
        typeGroup.addView(onceButton);
        weeklyButton = new RadioButton(this);
        weeklyButton.setId(View.generateViewId());
        weeklyButton.setText(Utils.getLocalString("reminderWeekly", "On the days"));
        typeGroup.addView(weeklyButton);
        layout.addView(typeGroup);

        daysLayout = new LinearLayout(this);
        daysLayout.setOrientation(LinearLayout.VERTICAL);
        for (int day = 0; day < dayBoxes.length; day++) {
            dayBoxes[day] = new CheckBox(this);
            dayBoxes[day].setText(DateTimeUtils.dayShortNames.get(day));
            daysLayout.addView(dayBoxes[day]);
        }
        layout.addView(daysLayout);
        // Hides the day boxes whenever Once is picked. The boxes keep their checks, and save
        // ignores them for a once reminder.
        typeGroup.setOnCheckedChangeListener((group, checkedId) ->
                daysLayout.setVisibility(checkedId == weeklyButton.getId() ? View.VISIBLE : View.GONE));

        Button saveButton = new Button(this);
        saveButton.setText(Utils.getLocalString("saveButton", "Save"));
        saveButton.setOnClickListener(v -> save());
        layout.addView(saveButton);

        // A new reminder starts on the next whole minute and rings once.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        if (editedAlarm != null) {
            nameEdit.setText(editedAlarm.getName());
            descriptionEdit.setText(editedAlarm.getDescription());
            // Replaces the zeroed seconds as well, so an edited reminder keeps exactly its stored
            // start.
            startTime.setTime(editedAlarm.getStartTime());
            for (Integer day : editedAlarm.getActiveDays()) {
                // Each stored day is used as an index into dayBoxes, so it must be between 0 and
                // 6.
                dayBoxes[day].setChecked(true);
            }
        } else {
            // For example, opening the screen at 9:41:30 gives a start of 9:42:00.
            startTime.add(Calendar.MINUTE, 1);
        }
        // Only an ALARM-type record opens as weekly. A new reminder, or one of any other type,
        // opens as Once.
        boolean weekly = editedAlarm != null && editedAlarm.getType() == AlarmRecord.Type.ALARM;
        typeGroup.check(weekly ? weeklyButton.getId() : onceButton.getId());
        daysLayout.setVisibility(weekly ? View.VISIBLE : View.GONE);
        // Gives the date and time buttons their first labels.
        showStartTime();
    }

    private void showStartTime() {
        dateButton.setText(DateTimeUtils.convertDateToLocalString(startTime.getTime(), DataType.DATE));
        timeButton.setText(DateTimeUtils.convertDateToLocalString(startTime.getTime(), DataType.TIME));
    }

    private void save() {
        String name = nameEdit.getText().toString();
        // isBlank treats empty and whitespace-only names as missing, so "  " is refused, while a
        // valid name is saved untrimmed.
        if (StringUtils.isBlank(name)) {
            Toast.makeText(this, Utils.getLocalString("reminderNameRequired", "Enter the reminder's name"), Toast.LENGTH_SHORT).show();
            return;
        }
        AlarmRecord alarm;
        if (weeklyButton.isChecked()) {
            Set<Integer> days = new HashSet<>();
            for (int day = 0; day < dayBoxes.length; day++) {
                if (dayBoxes[day].isChecked()) {
                    days.add(day);
                }
            }
            // A weekly reminder with no day ticked is refused with a toast, and nothing is
            // returned.
            if (days.isEmpty()) {
                Toast.makeText(this, Utils.getLocalString("reminderDaysRequired", "Choose the days"), Toast.LENGTH_SHORT).show();
                return;
            }
            alarm = AlarmRecord.createAlarm();
            alarm.setActiveDays(days);
        } else {
            // This form sets no active days on a once reminder.
            alarm = AlarmRecord.createOnce();
        }
        // An edited reminder keeps its id, so the list replaces its old row and schedule.
        if (editedAlarm != null) {
            alarm.setId(editedAlarm.getId());
        }
        alarm.setName(name);
        alarm.setDescription(descriptionEdit.getText().toString());
        alarm.setStartTime(startTime.getTime());
        // Every saved reminder is switched on and set to vibrate, whatever the edited one had.
        alarm.setActive(true);
        alarm.setVibrate(true);
        alarm.setSnoozeDuraionInSec(SNOOZE_DURATION_SEC);
        // Tags the reminder with the app name from the global config.
        alarm.setAppName(NorranexApplication.getConfig().getAppName());

        Intent result = new Intent();
        // Uses the same "alarm" key that handleCreate reads, so the reminder can be passed back in
        // for editing.
        result.putExtra("alarm", alarm);
        // A result is set only after a valid save. Leaving by back keeps the activity's default
        // canceled result.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
