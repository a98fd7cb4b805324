/*
 * Shows a row of equal-width tabs that stays in step with a ViewPager. setViewPager registers a
 * PageListener and builds the tabs through update(). Page scrolls then move the indicator's
 * position and offset in TabStrip and scroll the row, and page selection updates each tab's
 * selected state. TabStrip draws the indicator and dividers itself, using the colours from a
 * TabColorizer.
 */
package com.solrafen.norranex.ui.view.MultiTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The strip of tabs above a ViewPager: one tab per page, sharing the width; a tap on a tab shows
 * its page, and an indicator under the selected tab follows the pages as they scroll.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The indicator's and the dividers' colours for each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Makes the view of the tab of a page.
     */
    public interface TabProvider {
        View createTabView(ViewGroup container, int position, PagerAdapter adapter);
    }

    /**
     * The only child of this scroll view; every tab view goes into it.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabProvider tabProvider;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so weighted tabs fill it when they
        // would fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorThickness(int thickness) {
        // Used as a pixel height at the next draw.
        tabStrip.indicatorThickness = thickness;
        tabStrip.invalidate();
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        // Until one is set, TabStrip draws no indicator or dividers.
        tabStrip.invalidate();
    }

    public void setCustomTabView(TabProvider tabProvider) {
        // Read only in update(), so setting it after setViewPager has no effect until update()
        // runs again.
        this.tabProvider = tabProvider;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Adds a listener on every call; it is never removed here.
        viewPager.addOnPageChangeListener(new PageListener());
        update();
    }

    /**
     * Makes the tabs again, after the pager's pages changed.
     */
    public void update() {
        // Clears old tabs first, so a pager with no adapter leaves an empty strip.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter == null) {
            return;
        }
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A TabProvider's view is used in place of the plain centred title.
            View tabView = tabProvider != null ? tabProvider.createTabView(tabStrip, i, adapter) : createDefaultTabView(adapter, i);
            // A per-tab final copy, so each tab's lambda opens its own page.
            final int position = i;
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabView.setSelected(i == current);
            // Zero width with weight 1 splits the strip's width equally, e.g. 3 tabs in 300 px get
            // 100 px each.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Puts the indicator under the current tab with no offset.
        tabStrip.onPageScrolled(current, 0f);
    }

    private View createDefaultTabView(PagerAdapter adapter, int position) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(adapter.getPageTitle(position));
        return textView;
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the left edge follows the tab plus the fraction already scrolled, e.g. a
            // 100 px tab at 200 with offset 0.5 scrolls to 250.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The strip draws the indicator; scrollToTab keeps the tabs in view.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Sets every tab, so only the new page's tab is selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; draws the indicator under the tabs and the dividers between them.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final Paint dividerPaint = new Paint();
        private int indicatorThickness;
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout normally skips onDraw without a background; this makes the indicator
            // and dividers draw.
            setWillNotDraw(false);
            // Default indicator of 3 dp in pixels, e.g. 9 px at density 3.
            indicatorThickness = (int) (3 * getResources().getDisplayMetrics().density);
            // At least 1 px, so dividers stay visible on low-density screens.
            dividerPaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            if (count == 0 || colorizer == null) {
                return;
            }
            int height = getHeight();
            // Clamped, so a position beyond the current tabs draws under the last tab rather than
            // failing.
            View selected = getChildAt(Math.min(selectedPosition, count - 1));
            int left = selected.getLeft();
            int right = selected.getRight();
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Blends toward the next tab by the offset, e.g. left 0 and next left 100 at
                // offset 0.25 give 25.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            // The colour follows the page the scroll started from, not the blended position.
            indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);

            // count - 1 dividers, one at the right edge of each tab but the last.
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                dividerPaint.setColor(colorizer.getDividerColor(i));
                canvas.drawLine(child.getRight(), 0, child.getRight(), height, dividerPaint);
            }
        }
    }
}
