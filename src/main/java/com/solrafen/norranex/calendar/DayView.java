package com.solrafen.norranex.calendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

/**
 * Hour by hour view of the selected day, or of several days from it (see DayAdapter).
 */
public class DayView extends RecyclerView implements CellView {

    private DayAdapter dayAdapter;
    private final LinearLayoutManager linearLayoutManager;
    private CalendarListeners.OnItemClickListener eventClickListener;
    private CalendarListeners.OnItemChangeListener eventChangeListener;
    private int[] colors;
    private int numberOfVisibleDays = 1;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(linearLayoutManager);
    }

    public void setAdapter(DayAdapter adapter) {
        dayAdapter = adapter;
        adapter.setEventClickListener(eventClickListener);
        adapter.setEventChangeListener(eventChangeListener);
        adapter.setColors(colors);
        adapter.setNumberOfVisibleDays(numberOfVisibleDays);
        super.setAdapter(adapter);
    }

    public void setEventClickListener(CalendarListeners.OnItemClickListener listener) {
        eventClickListener = listener;
        if (dayAdapter != null) {
            dayAdapter.setEventClickListener(listener);
        }
    }

    public void setEventChangeListener(CalendarListeners.OnItemChangeListener listener) {
        eventChangeListener = listener;
        if (dayAdapter != null) {
            dayAdapter.setEventChangeListener(listener);
        }
    }

    /**
     * Row backgrounds, used in turn.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        if (dayAdapter != null) {
            dayAdapter.setColors(colors);
            dayAdapter.notifyDataSetChanged();
        }
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        this.numberOfVisibleDays = numberOfVisibleDays;
        if (dayAdapter != null) {
            dayAdapter.setNumberOfVisibleDays(numberOfVisibleDays);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (dayAdapter != null) {
            dayAdapter.rebuild();
        }
    }

    /**
     * Shows the day and scrolls to the hour of this time.
     */
    @Override
    public void setSelectedDay(long timeInMillis) {
        if (dayAdapter == null) {
            return;
        }
        dayAdapter.setSelectedDay(timeInMillis);
        int position = dayAdapter.getGroupPosition(timeInMillis);
        if (position >= 0) {
            // One title row, then the hours; an hour holding several events shifts this a little.
            int hour = CalendarHelper.getCalendar(timeInMillis).get(Calendar.HOUR_OF_DAY);
            linearLayoutManager.scrollToPositionWithOffset(position + hour, 0);
        }
    }
}
