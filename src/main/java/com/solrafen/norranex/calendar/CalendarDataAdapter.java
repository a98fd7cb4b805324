package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.AdapterItem;

/**
 * An adapter whose rows are grouped by day.
 */
public interface CalendarDataAdapter {

    /**
     * The item standing for the day the row at this position belongs to; it starts at the start
     * of that day.
     */
    AdapterItem getAdapterItemGroup(int position);
}
