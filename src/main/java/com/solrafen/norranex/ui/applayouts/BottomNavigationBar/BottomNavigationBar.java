/*
 * Hosts a row of selectable tabs along the bottom of the screen, with an optional shadow strip
 * drawn above them. Callers get a Tab from newTab(), configure it, and pass it to addTab(); the
 * bar appends a FixedTabView to its FixedTabContainer and records the tab in its own list at the
 * same index. Clicking a view, or calling Tab.select(), routes through selectTab(), which updates
 * the views' selected flags and then notifies the listener. The shared style fields are copied
 * into each Tab when it is created, so they must be set before newTab().
 */
package com.solrafen.norranex.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.solrafen.norranex.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BottomNavigationBar extends FrameLayout {

    /**
     * Tabs in display order; each tab's position equals its index here, which configureTab keeps
     * true and setSelectedTabView relies on.
     */
    private final ArrayList<Tab> tabs;
    private final TabsContainer tabContainer;
    /**
     * Null when no tab is selected; selectTab compares against it by reference.
     */
    private Tab selectedTab;
    private int mode;
    private boolean mShadowEnabled = true;
    private OnTabSelectedListener onTabSelectedListener;
    /**
     * Tab style defaults; Tab's constructor copies them, so changing them later does not restyle
     * tabs that already exist.
     */
    private ColorStateList tabTextColors;
    private StateListDrawable tabBackgroundDrawable;
    private ColorStateList tabIconTintColors;
    /**
     * Created on the first addTab and then shared by every tab view.
     */
    private View.OnClickListener tabClickListener;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The shadow is on unless the layout turns it off, and recycle sits in finally so the
        // TypedArray is released even if the read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BottomNavigationBar,
                0, 0);
        try {
            mShadowEnabled = a.getBoolean(R.styleable.BottomNavigationBar_shadowEnabled, true);
        } finally {
            a.recycle();
        }
        tabs = new ArrayList<>();
        final int navHeight = getResources()
                .getDimensionPixelSize(com.norranex.work_order_invoice.R.dimen.nav_bottom_height);
        final int navBottomShadow = getResources()
                .getDimensionPixelSize(com.norranex.work_order_invoice.R.dimen.nav_bottom_shadow_height);
        if (mShadowEnabled) {
            View shadowView = new View(context);
            shadowView.setBackgroundResource(com.norranex.work_order_invoice.R.drawable.navigation_bottom_shadow);
            // Add the shadow at the top
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    navBottomShadow);
            params.gravity = Gravity.TOP;
            addView(shadowView, params);
        }
        tabContainer = new FixedTabContainer(context);
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                navHeight);
        params.gravity = Gravity.BOTTOM;
        if (mShadowEnabled) {
            // The margin keeps the tab row clear of the shadow strip, so the frame's size includes
            // both.
            params.topMargin = navBottomShadow;
        }
        addView(tabContainer.getView(), params);
    }

    public void addTab(Tab tab) {
        addTab(tab, false);
    }

    /**
     * Only tabs made by this bar's newTab are accepted; the view is created first, and setSelected
     * marks it selected in the container before select() runs the listener path.
     */
    public void addTab(Tab tab, boolean setSelected) {
        if (tab.parent != this) {
            throw new IllegalArgumentException("Tab belongs to a different BottomNavigationBar.");
        }
        // -1 appends the view and tabs.size() appends the model, so view index and tab position
        // stay equal.
        addTabView(tab, -1, setSelected);
        configureTab(tab, tabs.size());
        if (setSelected) {
            tab.select();
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        onTabSelectedListener = listener;
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return tabs.get(index);
    }

    public int getSelectedTabPosition() {
        // Returns -1 when nothing is selected, including right after removeAllTabs.
        return selectedTab != null ? selectedTab.getPosition() : -1;
    }

    /**
     * Removed tabs report position -1, and selectedTab is cleared without calling onTabUnselected.
     */
    public void removeAllTabs() {
        // Remove all the views
        removeAllTabView();
        // Now remove all tabs
        for (Iterator<Tab> i = tabs.iterator(); i.hasNext(); ) {
            final Tab tab = i.next();
            tab.setPosition(-1);
            i.remove();
        }
        selectedTab = null;
    }

    public void setTabMode(int tabMode) {
        if (tabMode != mode) {
            this.mode = tabMode;
        }
    }

    public int getTabMode() {
        return mode;
    }

    /**
     * Inserts at position and renumbers everything after it; with three tabs and position 3 the
     * loop runs zero times and the new tab gets position 3.
     */
    private void configureTab(Tab tab, int position) {
        tab.setPosition(position);
        tabs.add(position, tab);

        final int count = tabs.size();
        for (int i = position + 1; i < count; i++) {
            tabs.get(i).setPosition(i);
        }
    }

    private void addTabView(Tab tab, int position, boolean setSelected) {
        if (tabClickListener == null) {
            tabClickListener = new TabClickListener();
        }
        tabContainer.addTabView(tab, tabClickListener, setSelected, position);
    }

    private void removeAllTabView() {
        tabContainer.removeAllViews();
        // Now request a layout, so that we'll update ourselves
        requestLayout();
    }

    /**
     * Does nothing for -1 (no tab), an index past the views, or a view that is already selected;
     * otherwise exactly one view ends up selected.
     */
    private void setSelectedTabView(int position) {
        final int tabCount = tabContainer.getChildViewCount();
        if (position >= 0 && position < tabCount && !tabContainer.getChildViewAt(position).isSelected()) {
            for (int i = 0; i < tabCount; i++) {
                final View child = tabContainer.getChildViewAt(i);
                child.setSelected(i == position);
            }
        }
    }

    /**
     * Same tab gives only onTabReselected; otherwise views update first, then the old tab gets
     * onTabUnselected, the field changes, and the new tab gets onTabSelected. Selecting null when
     * nothing is selected fires nothing.
     */
    void selectTab(final Tab tab) {
        if (selectedTab == tab) {
            if (selectedTab != null && onTabSelectedListener != null) {
                onTabSelectedListener.onTabReselected(selectedTab);
            }
        } else {
            final int newPosition = tab != null ? tab.getPosition() : -1;
            setSelectedTabView(newPosition);
            if (selectedTab != null && onTabSelectedListener != null) {
                onTabSelectedListener.onTabUnselected(selectedTab);
            }
            selectedTab = tab;
            if (selectedTab != null && onTabSelectedListener != null) {
                onTabSelectedListener.onTabSelected(selectedTab);
            }
        }
    }

    public void setTabTextColors(ColorStateList colors) {
        tabTextColors = colors;
    }

    public void setTabIconTintColors(ColorStateList colors) {
        tabIconTintColors = colors;
    }

    public void setTabBackground(StateListDrawable drawable) {
        tabBackgroundDrawable = drawable;
    }

    public interface OnTabSelectedListener {

        void onTabSelected(Tab selectedTab);

        void onTabUnselected(Tab selectedTab);

        void onTabReselected(Tab selectedTab);
    }

    /**
     * Setters only change fields; FixedTabView reads them once when it is built, so a tab must be
     * configured before addTab.
     */
    public static final class Tab {

        private final BottomNavigationBar parent;
        private Object tag;
        private Drawable icon;
        private String title;
        private Integer badge;
        private Typeface typeface;
        private ColorStateList textColors;
        private ColorStateList iconTintColors;
        private StateListDrawable backgroundDrawable;

        private int position = -1;

        /**
         * Takes a snapshot of the bar's current colours and background.
         */
        Tab(BottomNavigationBar parent) {
            this.parent = parent;
            iconTintColors = parent.tabIconTintColors;
            textColors = parent.tabTextColors;
            backgroundDrawable = parent.tabBackgroundDrawable;
        }

        public Object getTag() {
            return tag;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        public String getTitle() {
            return title;
        }

        public Integer getBadge() {
            return badge;
        }

        public Tab setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Tab setTitle(String title) {
            this.title = title;
            return this;
        }

        public Tab setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public void select() {
            parent.selectTab(this);
        }

        public Drawable getBackgroundDrawable() {
            // Returns a fresh drawable on each call, so every tab view gets its own instance built
            // from the shared constant state.
            return backgroundDrawable == null ? null : backgroundDrawable.getConstantState().newDrawable();
        }

        public ColorStateList getTextColors() {
            return textColors;
        }

        public ColorStateList getIconTintList() {
            return iconTintColors;
        }

        public Typeface getTypeface() {
            return typeface;
        }
    }

    /**
     * Casts the clicked view to FixedTabView, so it must be attached only to views made by the
     * container.
     */
    class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ((FixedTabView) view).getTab().select();
        }
    }
}
