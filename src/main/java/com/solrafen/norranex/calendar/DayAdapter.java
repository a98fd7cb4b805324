package com.solrafen.norranex.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Day rows: for each visible day from the selected one, its 24 hours, each with the events
 * starting in it or one empty slot of the hour; tapping the slot adds an event for that hour.
 * Events begun on an earlier day are shown in the first hour.
 */
public class DayAdapter extends CellViewAdapter {

    private final EventTimeTitleHelper timeTitleHelper = new EventTimeTitleHelper.Builder().create();
    private int numberOfVisibleDays = 1;

    public DayAdapter(Context context) {
        super(context);
    }

    void setNumberOfVisibleDays(int numberOfVisibleDays) {
        this.numberOfVisibleDays = Math.max(1, numberOfVisibleDays);
        rebuild();
    }

    @Override
    protected void fillRows() {
        Calendar day = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(getSelectedDay()));
        for (int d = 0; d < numberOfVisibleDays; d++) {
            addGroup(day);
            List<EventItem> events = eventListAdapter.getDayEvents(day);
            Calendar hour = CalendarHelper.getCalendar(day.getTimeInMillis());
            for (int h = 0; h < 24; h++) {
                long hourStart = hour.getTimeInMillis();
                hour.add(Calendar.HOUR_OF_DAY, 1);
                long hourEnd = hour.getTimeInMillis();
                boolean hasEvent = false;
                for (EventItem event : events) {
                    long start = Math.max(event.getStartTimeInMillis(), day.getTimeInMillis());
                    if (start >= hourStart && start < hourEnd) {
                        addEvent(event);
                        hasEvent = true;
                    }
                }
                if (!hasEvent) {
                    addEvent(new NoEventItem("", hourStart, hourStart + DateUtils.HOUR_IN_MILLIS));
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * An empty slot shows its hour, an event its time line on the day.
     */
    @Override
    protected String getTimeTitle(EventItem item, Calendar day) {
        if (item instanceof NoEventItem) {
            return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(item.getStartTimeInMillis()));
        }
        return timeTitleHelper.getTimeTitle(item, day);
    }
}
