package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator), which no registry
 * serves for androidx (the one artifact there is an apklib built on the old support library's
 * ViewPager): a view that shows which page of a ViewPager is current.
 */
public interface PageIndicator {

    /**
     * Follows this pager; null stops following.
     */
    void setViewPager(ViewPager view);

    /**
     * Told of the followed pager's page changes, through the indicator.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
