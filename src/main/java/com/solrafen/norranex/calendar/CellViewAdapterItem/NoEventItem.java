package com.solrafen.norranex.calendar.CellViewAdapterItem;

/**
 * A span of time with no event in it, shown as an empty slot; tapping it may add an event there.
 */
public class NoEventItem extends EventItem {

    public NoEventItem(String title, long startTimeMillis, long endTimeMillis) {
        super(title, "", startTimeMillis, endTimeMillis);
    }
}
