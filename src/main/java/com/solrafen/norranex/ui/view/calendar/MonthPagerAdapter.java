/*
 * Builds month pages for the calendar pager, each with a CalendarView set up by the base class and
 * a title formatted from its month. It keeps the selected day and applies it to pages created
 * later, and tags each page with its position so CalendarViewPager can find the current page.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.calendar.CalendarView;
import com.solrafen.norranex.calendar.MonthLayoutManager;
import com.solrafen.norranex.calendar.MonthPagerAdapterBase;

import java.text.DateFormat;
import java.util.Calendar;

class MonthPagerAdapter extends MonthPagerAdapterBase {

    private DateFormat format;

    /**
     * Holds the view of the most recently created page only; each call to instantiateItem
     * overwrites it.
     */
    private CalendarView calendarView = null;
    private Calendar selectedCalendar = null;

    public MonthPagerAdapter(Calendar initialCal, DateFormat format) {
        super(initialCal);
        this.format = format;
    }

    /**
     * Inflates a month page, sets up its CalendarView and title, and adds it
     * to the parent ViewGroup.
     *
     * @param container A parent ViewGroup.
     * @param position  Index of the current page.
     * @return The instantiated and filled page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup layout = (ViewGroup)LayoutInflater.from(container.getContext())
                .inflate(R.layout.month_calendar_page, container, false);
        calendarView = (CalendarView)layout.findViewById(R.id.calendar_view);
        final Calendar c = setupCalendar(calendarView, position);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(format.format(c.getTime()));
        container.addView(layout);
        // A page created after a selection gets the selected day too, provided a layout manager
        // for that day exists.
        if(selectedCalendar != null) {
            MonthLayoutManager monthLayoutManager = getMonthLayoutManager(selectedCalendar);
            if (monthLayoutManager != null) {
                monthLayoutManager.setSelectedDay(selectedCalendar);
            }
        }
        // The Integer tag is what CalendarViewPager.onMeasurePage looks up with findViewWithTag.
        layout.setTag(Integer.valueOf(position));
        return layout;
    }

    public void setSelectedCalendar(final Calendar selectedCalendar) {
        // The selection is stored even when no layout manager exists yet, so pages created later
        // still pick it up.
        this.selectedCalendar = selectedCalendar;
        MonthLayoutManager monthLayoutManager = getMonthLayoutManager(selectedCalendar);
        if(monthLayoutManager != null) {
            super.setSelectedDay(selectedCalendar);
        }
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

}
