/*
 * Pages months endlessly in both directions by starting the adapter at its middle page and turning
 * each page selection into a step of +1 or -1 on a running month offset, which is sent to the
 * month-change listener. Its height is set to that of the current page, found by the position tag
 * its adapter sets on each page.
 */
package com.solrafen.norranex.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solrafen.norranex.calendar.CalendarEvents;
import com.solrafen.norranex.calendar.CalendarListeners;

public class CalendarViewPager extends ViewPager {

    private boolean directionChanged = true;
    private int[] lastPositions = new int[2];
    private int lastRealPosition = 0;
    private CalendarEvents.OnMonthChangeEvent monthChangeEvt = new CalendarEvents.OnMonthChangeEvent();

    public CalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The jump to the middle happens before the listener is added, so it is not counted as a
        // month change.
        setCurrentItem(getAdapter().getCount() / 2);
        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {

                // lastPositions keeps the two most recently selected positions, oldest first; both
                // are 0 before any selection.
                directionChanged = !directionChanged && position == lastPositions[0];
                // Worked example with a count of 10: the first selection of 6 compares with the
                // midpoint 5 and steps right to offset 1; selecting 5 next compares with 6, steps
                // left and returns the offset to 0.
                boolean right = lastPositions[0] == 0 && lastPositions[1] == 0 ?
                        (position - adapter.getCount() / 2) > 0 :
                        (position > lastPositions[1]);

                lastRealPosition = right ? lastRealPosition + 1 : lastRealPosition - 1;
                monthChangeEvt.doEvent(lastRealPosition);
                lastPositions[0] = lastPositions[1];
                lastPositions[1] = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    public void setMonthChangeListener(CalendarListeners.OnMonthChangeListener onMonthChangeListener) {
        monthChangeEvt.setOnMonthChangeListener(onMonthChangeListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        onMeasurePage(widthMeasureSpec);
    }

    protected void onMeasurePage(int widthMeasureSpec) {
        if (getAdapter() == null) {
            return;
        }
        // getCurrentItem is boxed to an Integer, which matches the Integer position tag set on
        // each page by MonthPagerAdapter.
        View page = findViewWithTag(getCurrentItem());
        if (page == null) {
            page = getChildAt(0);
        }
        if (page == null) {
            return;
        }
        // An UNSPECIFIED height lets the page report its full content height.
        page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int pageHeight = page.getMeasuredHeight();
        int pageHeightSpec = MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
        // A zero height keeps the size from super.onMeasure rather than collapsing the pager.
        if (pageHeight == 0) {
            return;
        }
        // Every child gets the same exact height so neighbouring pages do not jump in size during
        // a swipe.
        for (int i = 0, size = getChildCount(); i < size; i++) {
            getChildAt(i).measure(widthMeasureSpec, pageHeightSpec);
        }
        setMeasuredDimension(getMeasuredWidth(), pageHeight);
    }

}
