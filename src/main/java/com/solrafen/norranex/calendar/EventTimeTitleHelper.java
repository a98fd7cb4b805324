package com.solrafen.norranex.calendar;

import com.solrafen.norranex.calendar.CellViewAdapterItem.EventItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.NoEventItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The time line of an event as shown on one day: "10:00 - 11:30" for an event within the day,
 * "10:00 - ..." for one going on past the day, "... - 11:30" for one that began before it,
 * the all-day text for one covering the whole day, and the no-event text for an empty slot.
 */
public class EventTimeTitleHelper {

    private static final String CONTINUED = "...";

    private final String noEvent;
    private final String allDay;

    private EventTimeTitleHelper(Builder builder) {
        this.noEvent = builder.noEvent;
        this.allDay = builder.allDay;
    }

    public String getTimeTitle(EventItem item, Calendar day) {
        if (item instanceof NoEventItem) {
            return noEvent;
        }
        long dayStart = CalendarHelper.setStartOfDay(CalendarHelper.getCalendar(day.getTimeInMillis())).getTimeInMillis();
        long dayEnd = CalendarHelper.setEndOfDay(CalendarHelper.getCalendar(day.getTimeInMillis())).getTimeInMillis();
        boolean startsBefore = item.getStartTimeInMillis() <= dayStart;
        boolean endsAfter = item.getEndTimeInMillis() >= dayEnd;
        if (startsBefore && endsAfter) {
            return allDay;
        }
        String start = startsBefore ? CONTINUED : formatTime(item.getStartTimeInMillis());
        String end = endsAfter ? CONTINUED : formatTime(item.getEndTimeInMillis());
        return start + " - " + end;
    }

    private static String formatTime(long timeInMillis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(timeInMillis));
    }

    public static class Builder {
        private String noEvent = "";
        private String allDay = "All day";

        public Builder setNoEvent(String noEvent) {
            this.noEvent = noEvent == null ? "" : noEvent;
            return this;
        }

        public EventTimeTitleHelper create() {
            return new EventTimeTitleHelper(this);
        }
    }
}
