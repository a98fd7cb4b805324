package com.solrafen.norranex.calendar;

/**
 * A view of the events around a selected day (the agenda, the day view).
 */
public interface CellView {

    /**
     * Rebuilds the rows from the event list.
     */
    void notifyDataSetChanged();

    /**
     * Shows the day holding this time.
     */
    void setSelectedDay(long timeInMillis);
}
