/*
 * Stands in for a ViewPager that has exactly one page. setAdapter asks the adapter to build page 0
 * directly into the given container and reports that page as selected. Pages are found again
 * through the adapter-supplied tag. The current page is always 0, and page changes are ignored.
 */
package com.solrafen.norranex.ui.view;

import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.form.FormLayout;

/**
 * ViewPager with only one page and allows get it.
 */
public class SinglePageViewPager implements IViewPager {

    ViewPager.OnPageChangeListener onPageChangeListener;

    private FormPageAdapter pagerAdapter;

    final private ViewGroup container;

    public SinglePageViewPager(ViewGroup container) {
        this.container = container;
    }

    /**
     * The listener only receives the onPageSelected(0) call if it was set before the adapter. A
     * null adapter clears the pager, after which getPageView returns null.
     */
    public void setAdapter(FormPageAdapter adapter) {
        pagerAdapter = adapter;
        if (adapter != null) {
            // render only single page
            pagerAdapter.instantiateItem(container, 0);
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(0);
            }
        }
    }

    /**
     * Any position is accepted, but only page 0 is ever instantiated. Returns null when no adapter
     * is set or no view in the container carries the tag.
     */
    public FormLayout getPageView(int position) {
        if (pagerAdapter == null) {
            return null;
        }
        String tag = pagerAdapter.getId(position);
        return (FormLayout) container.findViewWithTag(tag);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int pageNum) {
        //do nothing
    }
}
