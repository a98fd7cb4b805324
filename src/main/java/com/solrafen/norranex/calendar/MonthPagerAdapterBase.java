package com.solrafen.norranex.calendar;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Month pages for an InfinitePagerAdapter: the page in the middle shows the initial month, each
 * page after it one month later, each page before it one month earlier. Subclasses make the page
 * views and hand each CalendarView to setupCalendar.
 */
public abstract class MonthPagerAdapterBase extends PagerAdapter {

    private final Calendar initialCal;
    private final Map<Integer, MonthLayoutManager> managers = new HashMap<>();
    private final Map<Integer, Integer> eventsCounts = new HashMap<>();
    private CalendarEvents.OnDateSelectEvent onDateSelectEvent;
    private Calendar selectedDay;

    public MonthPagerAdapterBase(Calendar initialCal) {
        this.initialCal = CalendarHelper.getCalendar(initialCal.get(Calendar.YEAR), initialCal.get(Calendar.MONTH), 1);
    }

    public void setOnDateSelectEvent(CalendarEvents.OnDateSelectEvent onDateSelectEvent) {
        this.onDateSelectEvent = onDateSelectEvent;
        for (MonthLayoutManager manager : managers.values()) {
            manager.setOnDateSelectEvent(onDateSelectEvent);
        }
    }

    /**
     * The first day of the month of the page at this position.
     */
    protected Calendar getMonthForPosition(int position) {
        Calendar month = CalendarHelper.getCalendar(initialCal.getTimeInMillis());
        month.add(Calendar.MONTH, position - InfinitePagerAdapter.PAGE_COUNT / 2);
        return month;
    }

    private static int monthKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /**
     * Lays out the month of the page at this position in the calendar view and returns that month.
     */
    protected Calendar setupCalendar(CalendarView calendarView, int position) {
        Calendar month = getMonthForPosition(position);
        MonthLayoutManager manager = new MonthLayoutManager(calendarView, month, this);
        manager.setOnDateSelectEvent(onDateSelectEvent);
        Integer eventsCount = eventsCounts.get(monthKey(month));
        if (eventsCount != null) {
            manager.setEventsCount(eventsCount);
        }
        manager.setSelectedDay(selectedDay);
        managers.put(monthKey(month), manager);
        return month;
    }

    /**
     * The manager of the page showing the month of this day, null while that page does not exist.
     */
    protected MonthLayoutManager getMonthLayoutManager(Calendar calendar) {
        return calendar == null ? null : managers.get(monthKey(calendar));
    }

    /**
     * Selects the day on its month's page and unselects the days of the other pages.
     */
    public void setSelectedDay(Calendar selectedDay) {
        this.selectedDay = selectedDay;
        for (MonthLayoutManager manager : managers.values()) {
            manager.setSelectedDay(selectedDay);
        }
    }

    /**
     * Shows the number of events on the page of the month of this day, now or once it is made.
     */
    public void setEventsCount(int eventsCount, Calendar month) {
        eventsCounts.put(monthKey(month), eventsCount);
        MonthLayoutManager manager = getMonthLayoutManager(month);
        if (manager != null) {
            manager.setEventsCount(eventsCount);
        }
    }

    @Override
    public int getCount() {
        return InfinitePagerAdapter.PAGE_COUNT;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        managers.remove(monthKey(getMonthForPosition(position)));
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
