package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;
import java.util.List;

/**
 * The events the calendar views show.
 */
public interface EventListAdapter {

    int getCount();

    EventItem getItem(int position);

    /**
     * How many events take place, at least in part, in the month (0-based) of the year.
     */
    int getMonthEventsCount(int year, int month);

    /**
     * The events taking place, at least in part, on the day, by start time.
     */
    List<EventItem> getDayEvents(Calendar day);
}
