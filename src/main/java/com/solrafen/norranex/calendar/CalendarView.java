/*
 * Builds a month page entirely in code: a header row of seven week-day labels, six rows of seven
 * MonthDayView cells, and an events count line. Day contents are filled through getDayViews.
 * setFirstDayOfWeek labels the header, and setEventsCount sets the count text.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid of a calendar page: a row of week day names, six weeks of day cells, and a line with
 * the number of events of the month.
 */
public class CalendarView extends LinearLayout {

    /**
     * Six weeks of seven days gives 42 cells. A 31-day month starting in the last column spans six
     * rows, so every month fits.
     */
    static final int WEEKS = 6;

    private final List<MonthDayView> dayViews = new ArrayList<>();
    private final List<TextView> weekDayViews = new ArrayList<>();
    private final TextView eventsCountView;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Fixed cell height of 36dp, for example 108 pixels at density 3.0.
        int cellHeight = Math.round(36 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView weekDay = new TextView(context);
            weekDay.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the row into seven equal columns.
            header.addView(weekDay, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            weekDayViews.add(weekDay);
        }
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                MonthDayView dayView = new MonthDayView(context);
                row.addView(dayView, new LayoutParams(0, cellHeight, 1));
                dayViews.add(dayView);
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        eventsCountView = new TextView(context);
        eventsCountView.setGravity(Gravity.CENTER);
        addView(eventsCountView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The 42 day cells, week by week.
     */
    List<MonthDayView> getDayViews() {
        // Returns the live list, so callers reach the same cell views that are shown.
        return dayViews;
    }

    /**
     * Names the week day columns, from the first day of the week on.
     */
    void setFirstDayOfWeek(int firstDayOfWeek) {
        // getShortWeekdays is indexed by Calendar.SUNDAY (1) through Calendar.SATURDAY (7); index
        // 0 is not a day.
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // Rotates the week to start at firstDayOfWeek. For example, with MONDAY (2), i = 0
            // gives (2-1+0)%7+1 = 2 (Monday) and i = 6 gives (1+6)%7+1 = 1 (Sunday).
            int weekDay = (firstDayOfWeek - Calendar.SUNDAY + i) % 7 + Calendar.SUNDAY;
            weekDayViews.get(i).setText(names[weekDay]);
        }
    }

    void setEventsCount(int eventsCount) {
        // Singular only for exactly one, so it shows "1 event", "0 events" and "5 events".
        eventsCountView.setText(eventsCount + (eventsCount == 1 ? " event" : " events"));
    }
}
