/*
 * Builds calendars and mutates them in place with Calendar.getInstance defaults. The setters
 * return the same instance they were given, so they can be chained, and they change the caller's
 * object.
 */
package com.solrafen.norranex.calendar;

import java.util.Calendar;

/**
 * Calendar helpers of the calendar views; every calendar is in the device's time zone.
 */
public class CalendarHelper {

    public static Calendar getCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    /**
     * The start of the day, month 0-based as in Calendar.
     */
    public static Calendar getCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field first, so the result is midnight and not the current time of
        // day.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * Moves the calendar to 00:00:00.000 of its day and returns it.
     */
    public static Calendar setStartOfDay(Calendar calendar) {
        // HOUR_OF_DAY sets the 24-hour field, so the AM/PM field has no effect on the result.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Moves the calendar to 23:59:59.999 of its day and returns it.
     */
    public static Calendar setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        // DAY_OF_YEAR alone would match the same date in different years, so YEAR is compared too.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMonth(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
    }

    /**
     * True when the event from start to end takes place at least in part between from and to
     * (both included). An event ending exactly at from does not, unless it also starts there.
     */
    public static boolean overlaps(long start, long end, long from, long to) {
        if (start == end) {
            // A zero-length event counts when it lies anywhere in [from, to], including exactly on
            // either end.
            return start >= from && start <= to;
        }
        // For example, an event from 9:00 to 10:00 does not overlap a range starting at 10:00,
        // because end > from is false. An event starting exactly at to does overlap.
        return start <= to && end > from;
    }
}
