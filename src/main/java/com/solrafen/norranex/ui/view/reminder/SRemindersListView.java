/*
 * Shows every stored alarm record from AlarmHelper as a list row, and lets the user edit, enable
 * or disable, delete and add reminders. Rows are built by RemindersAdapter and ViewHolder, which
 * report taps, switch changes and deletes through ItemListener back to the outer view. The outer
 * view saves each change with AlarmHelper and updates the schedule with NorranexAlarmManager.
 * Adding and editing open AddAlarmActivity under a request code from ActivityResultBus, keyed by
 * this control's id. onActivityResult then stores and schedules the returned record again and
 * rebuilds the list.
 */
package com.solrafen.norranex.ui.view.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.common.base.Joiner;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.orm.AlarmHelper;
import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.service.alarms.NorranexAlarmManager;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.activities.AddAlarmActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * As an SView it holds no form value: getValue returns null, and setValue and setSViewListener do
 * nothing. Its work is the list itself plus the add item it offers to the app menu.
 */
public class SRemindersListView extends FrameLayout implements Refreshable, SView, WaitActivityResult, WantToAppMenu {

    private static String TAG = "SRemindersListView";
    private ListView listView;
    /**
     * Created once in init and used by the row callbacks; onActivityResult uses its own
     * AlarmHelper and closes it afterwards.
     */
    private AlarmHelper alarmHelper;
    /**
     * Stays null during the constructor and is filled in by createView. startAlarmActivity and
     * onActivityResult both read it, so it must be set before either one runs.
     */
    private String controlId;

    public SRemindersListView(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * The control's id becomes the key that ActivityResultBus uses to send activity results back
     * to this view.
     */
    public static SView createView(Context context, Control norranexButton) {
        SRemindersListView view = new SRemindersListView(context);
        view.setControlId(norranexButton.getControlId());
        return view;
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String id) {
        this.controlId = id;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean value) {
        ViewUtils.setVisible(this, value);
    }

    @Override
    public void setValue(SValue value) {

    }

    /**
     * The SBundle registered with the bus gets a request code tied to this control, so the result
     * can be routed back here. The hosting context must be a RxPermissionDispatcherActivity, or
     * the cast throws ClassCastException.
     */
    private void startAlarmActivity(Intent intent) {
        SBundle sBundle = new SBundle(getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        ((RxPermissionDispatcherActivity)getContext()).startActivityForResult(intent, requestCode);
    }

    private void init() {
        // attachToRoot is true, so the inflated layout becomes a child of this FrameLayout, and
        // findViewById on the next line can find the list.
        LayoutInflater.from(getContext()).inflate(R.layout.reminders_list, this, true);
        listView = findViewById(R.id.reminders_list);
        alarmHelper = new AlarmHelper(getContext());

        createAdapter();
    }

    /**
     * Reads all alarms fresh and installs a new adapter on each call, so refresh and
     * onActivityResult rebuild the whole list. If the query throws SQLException, the previous
     * adapter stays in place.
     */
    private void createAdapter() {
        try {
            List<AlarmRecord> alarmRecords = alarmHelper.getAllAlarms();
            RemindersAdapter alarmAdapter = new RemindersAdapter(getContext(), R.layout.reminders_list, alarmRecords);
            alarmAdapter.setItemsListener(new ItemListener() {
                @Override
                public void itemClicked(int position, AlarmRecord alarmRecord) {
                    Intent intent = new Intent(getContext(), AddAlarmActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // AddAlarmActivity gets the record under the "alarm" key, and onActivityResult
                    // reads the edited record back under the same key.
                    intent.putExtra("alarm", alarmRecord);
                    startAlarmActivity(intent);
                }

                @Override
                public void itemDelete(int position, AlarmRecord alarmRecord) {
                    try {
                        // The database row is removed first, then the scheduled alarm is
                        // cancelled, and only then is the row dropped from the adapter. If
                        // removeAlarm throws, nothing else happens and the row stays visible.
                        alarmHelper.removeAlarm(alarmRecord);
                        NorranexAlarmManager.deactivateAlarm(getContext(), alarmRecord);
                        ((RemindersAdapter) listView.getAdapter()).remove(alarmRecord);
                    } catch (SQLException e) {
                        Timber.e(e);
                    }
                }

                @Override
                public void itemChanged(int position, AlarmRecord alarmRecord) {
                    try {
                        // The switch listener in bind has already set the record's new active
                        // flag. This call saves the flag and reschedules the alarm, and
                        // notifyDataSetChanged then rebinds the visible rows.
                        alarmHelper.updateAlarm(alarmRecord);
                        NorranexAlarmManager.updateAlarm(getContext(), alarmRecord);
                        ((RemindersAdapter) listView.getAdapter()).notifyDataSetChanged();
                    } catch (SQLException e) {
                        Timber.e(e);
                    }
                }
            });

            listView.setAdapter(alarmAdapter);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        createAdapter();
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Only results for this control with RESULT_OK are handled; any other result leaves the
        // list as it is, and the method returns false in every case.
        if (getControlId().equals(sBundle.getControlId()) && sBundle.getResultCode() == Activity.RESULT_OK) {
            AlarmRecord alarmRecord = (AlarmRecord) sBundle.getData().getSerializableExtra("alarm");

            AlarmHelper alarmHelper = new AlarmHelper(getContext());
            try {
                // Creating and editing take the same path: any earlier schedule and row for the
                // record are dropped, then the returned record is stored and scheduled again.
                NorranexAlarmManager.deactivateAlarm(getContext(), alarmRecord);
                alarmHelper.removeAlarm(alarmRecord);
                alarmHelper.add(alarmRecord);
                NorranexAlarmManager.activateAlarm(getContext(), alarmRecord);
            } catch (SQLException e) {
                Timber.e(e,"Errror");
            } finally {
                alarmHelper.close();
            }
            // Rebuilds the adapter so the list shows the stored state, even when a database step
            // above failed.
            createAdapter();
        }

        return false;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        // A single menu item with an empty title and a plus icon. Its intent carries no "alarm"
        // extra, which tells it apart from the edit path in itemClicked.
        CustomMenuItem customMenuItem = new CustomMenuItem();
        customMenuItem.action = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), AddAlarmActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startAlarmActivity(intent);
            }
        };
        customMenuItem.title = "";
        customMenuItem.icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_plus);

        return Collections.singletonList(customMenuItem);
    }

    private static class RemindersAdapter extends ArrayAdapter<AlarmRecord> {

        private LayoutInflater inflater;
        private ItemListener itemsListener;

        public RemindersAdapter(@NonNull Context context, @LayoutRes int resource, List<AlarmRecord> data) {
            super(context, resource, data);
            inflater = LayoutInflater.from(context);
        }

        public void setItemsListener(ItemListener itemsListener) {
            this.itemsListener = itemsListener;
        }

        /**
         * Position parity gives two view types, which matches getViewTypeCount. ListView therefore
         * reuses even rows only for even rows, and bind picks the background from the type. For
         * example, position 5 gives 5 % 2 = 1, so it gets the alternate background.
         */
        @Override
        public int getItemViewType(int position) {
            return position % 2;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // Each row uses reminders_list_item; the resource passed to the constructor does
                // not shape rows, because this method replaces ArrayAdapter's default one.
                convertView = inflater.inflate(R.layout.reminders_list_item, parent, false);
                holder = new ViewHolder(convertView, itemsListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.bind(position, getItem(position), getItemViewType(position));
            return holder.itemView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    interface ItemListener {
        public void itemClicked(int position, AlarmRecord alarmRecord);

        public void itemDelete(int position, AlarmRecord alarmRecord);

        public void itemChanged(int position, AlarmRecord alarmRecord);
    }

    /**
     * Caches one row's child views. Theme colors are applied once here, because they do not depend
     * on which record the row shows.
     */
    private static class ViewHolder {

        private TextView reminderName;
        private TextView reminderText;
        private TextView reminderDate;
        private Switch enabler;
        private ImageButton deleteButton;
        private ViewGroup itemView;
        private ItemListener itemListener;

        public ViewHolder(View convertView, ItemListener itemListener) {
            itemView = (ViewGroup) convertView;
            this.itemListener = itemListener;
            reminderName = convertView.findViewById(R.id.reminder_name);
            reminderText = convertView.findViewById(R.id.reminder_text);
            reminderDate = convertView.findViewById(R.id.reminder_date);
            enabler = convertView.findViewById(R.id.reminder_enabler);
            deleteButton = convertView.findViewById(R.id.remove_button);

            AppTheme theme = NorranexApplication.getAppTheme();
            reminderName.setTextColor(theme.getListHeaderColor());
            reminderText.setTextColor(theme.getListTextColor());
            reminderDate.setTextColor(theme.getListTextColor());
            enabler.setTextColor(theme.getListHeaderColor());
            // MULTIPLY tints the delete icon with the header color while keeping its shape.
            deleteButton.setColorFilter(new PorterDuffColorFilter(theme.getListHeaderColor(), PorterDuff.Mode.MULTIPLY));
        }

        public void bind(final int position, final AlarmRecord alarmRecord, int typeItem) {
            reminderText.setText(alarmRecord.getDescription());
            reminderName.setText(alarmRecord.getName());
            // The previous change listener is cleared before setChecked, so on a recycled row it
            // cannot fire with the previous row's record.
            enabler.setOnCheckedChangeListener(null);
            // Set while no listener is attached, so showing the stored state does not fire
            // itemChanged and no database update happens.
            enabler.setChecked(alarmRecord.isActive());

            switch (alarmRecord.getType()) {
                case ONE_SHOT:
                case REPEATBLE:
                    // One-shot and repeatable reminders show a full date and time; ALARM shows
                    // only the time, followed by its active weekdays.
                    reminderDate.setText(DateTimeUtils.convertDateToLocalString(alarmRecord.getStartTime(), DataType.DATETIME));
                    break;
                case ALARM:
                    String days = getDaysString(alarmRecord);
                    String time = DateTimeUtils.convertDateToLocalString(alarmRecord.getStartTime(), DataType.TIME);
                    reminderDate.setText(time + " " + days);
                    break;
            }

            // typeItem is 0 for even positions and 1 for odd ones, which gives the alternating row
            // colors.
            if (typeItem == 0) {
                itemView.setBackgroundColor(NorranexApplication.getAppTheme().getListBackgroundColor());
            } else {
                itemView.setBackgroundColor(NorranexApplication.getAppTheme().getListAltBackgroundColor());

            }

            // Listeners are recreated on every bind, so a recycled row always reports the position
            // and record it currently shows.
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.itemDelete(position, alarmRecord);
                    }
                }
            });

            // Sets the flag on the shared record object before the callback, which is how
            // itemChanged gets the new value.
            enabler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarmRecord.setActive(isChecked);
                    if (itemListener != null) {
                        itemListener.itemChanged(position, alarmRecord);
                    }
                }
            });

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.itemClicked(position, alarmRecord);
                }
            });
        }

        // Joins runs of consecutive active days into single entries or "first - last" ranges
        private String getDaysString(AlarmRecord alarmRecord) {

            // A record with no active days shows only the time, because the caller appends an
            // empty string.
            if (alarmRecord.getActiveDays().isEmpty()) {
                return "";
            }

            // Uses one slot per short day name. Each active day must be an index from 0 to
            // countDays - 1, or the assignment below throws.
            int countDays = DateTimeUtils.dayShortNames.size();
            boolean[] selectedDays = new boolean[countDays];
            Arrays.fill(selectedDays, false);

            for (Integer integer : alarmRecord.getActiveDays()) {
                selectedDays[integer] = true;
            }

            List<String> selectedRanges = new ArrayList<>();

            // currentDay is only ever moved forward, so every day is looked at once and runs do
            // not wrap from the last day back to the first.
            int currentDay = 0;

            // Each outer pass finds one run of consecutive selected days. startDay is the run's
            // first day, and stopDay is the first unselected day after it, which is exclusive.
            while (currentDay < countDays) {

                int startDay = -1;
                int stopDay = -1;

                while (currentDay < countDays) {
                    if (selectedDays[currentDay] == true) {
                        if (startDay == -1) {
                            startDay = currentDay;
                        }
                        currentDay++;

                    } else if (startDay == -1) {
                        currentDay++;
                    } else {
                        stopDay = currentDay;
                        break;
                    }
                }

                // No selected day remains from currentDay onward, so every run has been collected.
                if (startDay == -1) {
                    break;
                }
                // A run that reaches the last day never meets an unselected day, so it ends at
                // countDays and lastDay becomes the final name.
                if (stopDay == -1) {
                    stopDay = countDays;
                }

                String firstDay = DateTimeUtils.dayShortNames.get(startDay);
                String lastDay = DateTimeUtils.dayShortNames.get(stopDay - 1);

                // stopDay - startDay - 1 is the run length minus one. With seven names and active
                // days {0,1,3,4,5}, the first run is 0..2, which gives case 1, the two names
                // joined by a comma. The second run is 3..6, which gives 2, the range "name3 -
                // name5".
                switch (stopDay - startDay - 1) {
                    case 0:
                        selectedRanges.add(firstDay);
                        // continue starts the next pass at currentDay, which rests on the
                        // unselected day that ended this run.
                        continue;
                    case 1:
                        selectedRanges.add(firstDay + ", " + lastDay);
                        continue;
                    default:
                        selectedRanges.add(firstDay + " - " + lastDay);
                        continue;
                }
            }

            // The runs are joined with ", ", so a two-day run and a following range read as one
            // list of comma-separated entries.
            return Joiner.on(", ").join(selectedRanges);
        }

    }

}
