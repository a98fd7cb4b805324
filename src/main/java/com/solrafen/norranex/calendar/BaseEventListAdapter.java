/*
 * Derives month counts and per-day lists by scanning every item through getCount and getItem on
 * each call. Both use CalendarHelper.overlaps, so events spanning several days or months are
 * counted in each one they touch.
 */
package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Event list with the month counts and day lists worked out from getCount and getItem.
 */
public abstract class BaseEventListAdapter implements EventListAdapter {

    @Override
    public int getMonthEventsCount(int year, int month) {
        // Bounds run from 00:00 on the 1st to 23:59:59.999 on the last day. getActualMaximum gives
        // 28 to 31 depending on month and year.
        Calendar monthStart = CalendarHelper.getCalendar(year, month, 1);
        Calendar monthEnd = CalendarHelper.getCalendar(year, month, 1);
        monthEnd.set(Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
        CalendarHelper.setEndOfDay(monthEnd);

        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            EventItem item = getItem(i);
            // An event crossing a month boundary counts in both months.
            if (CalendarHelper.overlaps(item.getStartTimeInMillis(), item.getEndTimeInMillis(),
                    monthStart.getTimeInMillis(), monthEnd.getTimeInMillis())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public List<EventItem> getDayEvents(Calendar day) {
        // Two separate calendars, because setStartOfDay and setEndOfDay change the calendar they
        // get. The caller's day is never modified.
        long dayStart = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(day.getTimeInMillis())).getTimeInMillis();
        long dayEnd = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(day.getTimeInMillis())).getTimeInMillis();

        List<EventItem> events = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            EventItem item = getItem(i);
            if (CalendarHelper.overlaps(item.getStartTimeInMillis(), item.getEndTimeInMillis(), dayStart, dayEnd)) {
                events.add(item);
            }
        }
        // Earlier start first; of two starting together, the shorter one first.
        Collections.sort(events, new Comparator<EventItem>() {
            @Override
            public int compare(EventItem first, EventItem second) {
                // Long.compare avoids the overflow that subtracting two millisecond values could
                // cause.
                int byStart = Long.compare(first.getStartTimeInMillis(), second.getStartTimeInMillis());
                return byStart != 0 ? byStart : Long.compare(first.getEndTimeInMillis(), second.getEndTimeInMillis());
            }
        });
        return events;
    }
}
