/*
 * Fills the agenda with the whole month of the selected day. It walks day by day from the 1st,
 * adding a group row for each day. Below it go that day's events, ordered by the event list
 * adapter, or one NoEventItem covering the full day.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import java.util.Calendar;
import java.util.List;

/**
 * Agenda rows: every day of the selected day's month, each with its events by start time, or one
 * empty row with the no-event text when it has none; tapping that row adds an event for the day.
 */
public class AgendaAdapter extends CellViewAdapter {

    private final EventTimeTitleHelper timeTitleHelper;

    public AgendaAdapter(Context context, EventTimeTitleHelper timeTitleHelper) {
        super(context);
        this.timeTitleHelper = timeTitleHelper;
    }

    @Override
    protected void fillRows() {
        // A fresh calendar at 00:00 of the selected day, then moved to the 1st, so the selected
        // day itself is not changed.
        Calendar day = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(getSelectedDay()));
        day.set(Calendar.DAY_OF_MONTH, 1);
        int month = day.get(Calendar.MONTH);
        while (day.get(Calendar.MONTH) == month) {
            addGroup(day);
            List<EventItem> events = eventListAdapter.getDayEvents(day);
            if (events.isEmpty()) {
                // The empty slot spans the day from 00:00:00.000 to 23:59:59.999, so adding an
                // event from it covers that day.
                long start = day.getTimeInMillis();
                long end = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(start)).getTimeInMillis();
                addEvent(new NoEventItem("", start, end));
            } else {
                for (EventItem event : events) {
                    addEvent(event);
                }
            }
            // The step past the last day lands in the next month and ends the loop. A 30-day month
            // gives 30 groups.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    protected String getTimeTitle(EventItem item, Calendar day) {
        return timeTitleHelper.getTimeTitle(item, day);
    }
}
