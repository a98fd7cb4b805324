package com.solrafen.norranex.calendar;

import android.view.View;

import java.util.Calendar;
import java.util.List;

/**
 * Fills the day cells of a CalendarView for one month: the grid starts on the first day of the
 * week on or before the 1st and runs six weeks. A tap on a cell selects that day in the pager and
 * is passed on to the date select event.
 */
public class MonthLayoutManager {

    private final CalendarView calendarView;
    private final MonthPagerAdapterBase pagerAdapter;
    private final Calendar month;
    private final Calendar firstDay;
    private CalendarEvents.OnDateSelectEvent onDateSelectEvent;

    MonthLayoutManager(CalendarView calendarView, Calendar month, MonthPagerAdapterBase pagerAdapter) {
        this.calendarView = calendarView;
        this.pagerAdapter = pagerAdapter;
        this.month = CalendarHelper.getCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        this.firstDay = getFirstDayOfGrid(this.month);
        layoutDays();
    }

    /**
     * The first day shown for the month: the first day of the week on or before the 1st, e.g. for
     * a month starting on a Wednesday with weeks from Monday, the Monday two days before.
     */
    static Calendar getFirstDayOfGrid(Calendar month) {
        Calendar first = CalendarHelper.getCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        int shift = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
        first.add(Calendar.DAY_OF_MONTH, -shift);
        return first;
    }

    private void layoutDays() {
        calendarView.setFirstDayOfWeek(firstDay.getFirstDayOfWeek());
        Calendar today = Calendar.getInstance();
        List<MonthDayView> dayViews = calendarView.getDayViews();
        Calendar day = CalendarHelper.getCalendar(firstDay.getTimeInMillis());
        for (int i = 0; i < dayViews.size(); i++) {
            final MonthDayView dayView = dayViews.get(i);
            final Calendar cellDay = CalendarHelper.getCalendar(day.getTimeInMillis());
            dayView.setDay(day.get(Calendar.DAY_OF_MONTH),
                    CalendarHelper.isSameMonth(day, month),
                    CalendarHelper.isSameDay(day, today));
            dayView.setSelected(false);
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selected through the pager, so the day chosen before is unselected on its page.
                    pagerAdapter.setSelectedDay(cellDay);
                    if (onDateSelectEvent != null) {
                        onDateSelectEvent.doEvent(v, CalendarHelper.getCalendar(cellDay.getTimeInMillis()));
                    }
                }
            });
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    void setOnDateSelectEvent(CalendarEvents.OnDateSelectEvent onDateSelectEvent) {
        this.onDateSelectEvent = onDateSelectEvent;
    }

    Calendar getMonth() {
        return month;
    }

    /**
     * Selects the cell of the day when it is a day of this month, and unselects every other cell.
     */
    public void setSelectedDay(Calendar selectedDay) {
        boolean inMonth = selectedDay != null && CalendarHelper.isSameMonth(selectedDay, month);
        List<MonthDayView> dayViews = calendarView.getDayViews();
        Calendar day = CalendarHelper.getCalendar(firstDay.getTimeInMillis());
        for (MonthDayView dayView : dayViews) {
            dayView.setSelected(inMonth && CalendarHelper.isSameDay(day, selectedDay));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    void setEventsCount(int eventsCount) {
        calendarView.setEventsCount(eventsCount);
    }
}
