/*
 * Adapts a `ViewPager` to the `IViewPager` form interface. Page numbers map directly to pager
 * items. A page's view is found by looking up the tag the `FormPageAdapter` assigns as that page's
 * id.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.form.FormLayout;

public class MultiplePageViewPager extends ViewPager implements IViewPager {

    public MultiplePageViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FormPageAdapter getAdapter() {
        // Only valid while the adapter set is a `FormPageAdapter`; anything else makes this cast
        // throw.
        return (FormPageAdapter) super.getAdapter();
    }

    @Override
    public int getCurrentPage() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentPage(int page) {
        setCurrentItem(page);
    }

    @Override
    public void setAdapter(final FormPageAdapter adapter) {
        if (adapter != null) {
            // Keeps two pages on each side of the current one attached, so `getPageView` can still
            // find them by tag.
            setOffscreenPageLimit(2); //TODO: revise this
        }
        super.setAdapter(adapter);
    }

    @Override
    public FormLayout getPageView(final int pageNumber) {
        // Returns null when no attached child carries that page's id as its tag.
        return (FormLayout) findViewWithTag(getAdapter().getId(pageNumber));
    }

    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }
}
