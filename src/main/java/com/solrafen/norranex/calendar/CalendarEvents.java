/*
 * Holders that each forward to at most one listener. Setting a listener replaces the previous one,
 * and null turns forwarding off.
 */
package com.solrafen.norranex.calendar;

import android.view.View;

import java.util.Calendar;

/**
 * Events the calendar views pass on to one listener each; with no listener set they are dropped.
 */
public class CalendarEvents {

    public static class OnDateSelectEvent {
        private CalendarListeners.OnDateSelectListener listener;

        public void setOnDateSelectListener(CalendarListeners.OnDateSelectListener listener) {
            this.listener = listener;
        }

        /**
         * cellView and calendar go to the listener as given.
         */
        public void doEvent(View cellView, Calendar calendar) {
            if (listener != null) {
                listener.onEvent(cellView, calendar);
            }
        }
    }

    public static class OnMonthChangeEvent {
        private CalendarListeners.OnMonthChangeListener listener;

        public void setOnMonthChangeListener(CalendarListeners.OnMonthChangeListener listener) {
            this.listener = listener;
        }

        /**
         * changedPage is passed through unchanged.
         */
        public void doEvent(int changedPage) {
            if (listener != null) {
                listener.onEvent(changedPage);
            }
        }
    }
}
