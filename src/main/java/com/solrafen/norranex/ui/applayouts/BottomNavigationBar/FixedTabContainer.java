/*
 * Lays out tab views side by side across its width, giving each visible child the same width.
 * onMeasure splits the width evenly, clamps each share between the min and max dimensions, and
 * stores the leftover as padding to centre the row; onLayout then places the children from that
 * padding. It also implements TabsContainer, creating and appending a FixedTabView for each tab
 * the bar adds.
 */
package com.solrafen.norranex.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.norranex.work_order_invoice.R;

final class FixedTabContainer extends ViewGroup implements TabsContainer {

    private final int minTabWidth;
    private final int maxTabWidth;
    /**
     * Written by onMeasure and read by onLayout; when measuring returns early it keeps the value
     * from the previous pass.
     */
    private int padding = 0;

    FixedTabContainer(Context context) {
        super(context);
        final Resources res = getResources();
        maxTabWidth = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_max_width);
        minTabWidth = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_min_width);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        // Children whose visibility is GONE take no space; each visible child gets the width set
        // during measuring and the full height.
        int x = padding;
        // Stack the visible children from left to right, each taking the full height
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            final int childW = child.getMeasuredWidth();
            setChildFrame(child, x, 0, childW, height);
            x += childW;
        }
    }

    private void setChildFrame(View child, int left, int top, int width, int height) {
        child.layout(left, top, left + width, top + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets this view's own size from the specs before the children are sized.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int childCount = getChildCount();
        final int width = getMeasuredWidth();
        if (childCount == 0 || width == 0) {
            return;
        }
        int childWidth;
        // Fixed mode, we're constrained to our default tab width
        int visibleChildCount = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                visibleChildCount++;
            }
        }
        if (visibleChildCount == 0)
            return;
        // With width 1080, three visible tabs and a max of 168, the share of 360 is clamped to 168
        // and padding becomes (1080 - 504) / 2 = 288.
        childWidth = width / visibleChildCount;
        if (childWidth > 0) {
            if (childWidth >= minTabWidth) {
                childWidth = Math.min(childWidth, maxTabWidth);
            } else {
                childWidth = minTabWidth;
            }
        } else {
            // A width smaller than the visible count divides down to 0, and the children keep
            // whatever size they had.
            return;
        }
        // When shares were raised to the minimum, this goes negative and the row spills past both
        // edges equally.
        padding = (width - (childWidth * visibleChildCount)) / 2;
        // Now lets loop and set each TabView's width
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.getLayoutParams().width = childWidth;
                // The width is exact; the height is measured with the container's own height spec.
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        }
    }

    @Override
    public void addTabView(BottomNavigationBar.Tab tab, View.OnClickListener listener, boolean setSelected, int position) {
        View tabView = createTabView(tab, listener);
        // Position -1 appends the view at the end of the row.
        addView(tabView, position, createLayoutParamsForTabs());
        if (setSelected) {
            tabView.setSelected(true);
        }
    }

    @Override
    public int getChildViewCount() {
        return getChildCount();
    }

    @Override
    public View getChildViewAt(int position) {
        return getChildAt(position);
    }

    @Override
    public void removeViewAt(int position) {
        super.removeViewAt(position);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    private View createTabView(BottomNavigationBar.Tab tab, View.OnClickListener listener) {
        FixedTabView tabView = new FixedTabView(getContext(), tab);
        tabView.setFocusable(true);
        tabView.setOnClickListener(listener);

        return tabView;
    }

    private LayoutParams createLayoutParamsForTabs() {
        // WRAP_CONTENT is a placeholder; onMeasure overwrites the width with the computed share.
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

}
