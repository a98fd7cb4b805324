/*
 * Callback interfaces that the calendar views, the event dialog and the event action dialog call.
 */
package com.solrafen.norranex.calendar;

import android.view.View;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;

import java.util.Calendar;

/**
 * Listeners of the calendar views and dialogs.
 */
public class CalendarListeners {

    /**
     * A day of the month grid was tapped; cellView is its MonthDayView.
     */
    public interface OnDateSelectListener {
        /**
         * calendar is the tapped day.
         */
        void onEvent(View cellView, Calendar calendar);
    }

    /**
     * The month pager moved; changedPage is the month's offset from the month shown first.
     */
    public interface OnMonthChangeListener {
        void onEvent(int changedPage);
    }

    /**
     * An event, or an empty slot, was tapped.
     */
    public interface OnItemClickListener {
        /**
         * item is the tapped event, or the slot standing for an empty time.
         */
        void onEvent(View eventView, EventItem item);
    }

    /**
     * An event is to be changed, or an empty slot turned into a new event.
     */
    public interface OnItemChangeListener {
        void onEvent(View eventView, EventItem item);
    }

    /**
     * What the event dialog ends with.
     */
    public interface OnEditEventListener {
        /**
         * Called on Ok with the entered text and times; the end is never before the start.
         */
        void onSave(String title, String description, long timeInMillisStart, long timeInMillisEnd);

        /**
         * Gets the text as shown at cancel. The times may already hold values changed by the
         * pickers.
         */
        void onCancel(String title, String description, long timeInMillisStart, long timeInMillisEnd);

        void onDelete();
    }

    /**
     * What was chosen in the action dialog of an event.
     */
    public interface OnActionSelectListener {
        /**
         * Chosen when the event is to be edited.
         */
        void onEditSelected();

        void onDeleteSelected();
    }
}
