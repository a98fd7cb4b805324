/*
 * Puts a bottom tab bar into the root view and connects it to the navigation presenter. The
 * constructor adds the bar to the root CoordinatorLayout, registers itself as the bar's selection
 * listener, and applies the decoration provider's colors to the bar and to the content view.
 * addTabs turns each menu item's control into a tab tagged with the control id. Selecting or
 * reselecting a tab sends its position and tag to the listener set through setTabListener. When
 * there are no tabs, showEmptyMessage fills the content area with a centered label instead.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.applayouts.BottomNavigationBar.BottomNavigationBar;
import com.solrafen.norranex.ui.drawable.AsyncDrawable;
import com.solrafen.norranex.utils.StylingUtils;

import java.util.List;

public class BottomNavigationLayout implements BottomNavigationBar.OnTabSelectedListener, NavigationLayout {

    private final RootViewHolder rootViewHolder;
    private BottomNavigationBar navigationBar;
    private DecorationLayoutProvider layoutProvider;
    private OnTabChangeListener listener;

    public BottomNavigationLayout(RootViewHolder rootViewHolder, DecorationLayoutProvider layoutProvider) {
        this.rootViewHolder = rootViewHolder;
        this.layoutProvider = layoutProvider;


        // The bar is created with the root view's context so it shares that theme. It gets full
        // width and its own height, and BOTTOM gravity pins it to the bottom edge of the
        // coordinator.
        navigationBar = new BottomNavigationBar(rootViewHolder.getRootView().getContext());
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        rootViewHolder.getRootView().addView(navigationBar, layoutParams);

        // The listener is registered before any tab exists. onTabSelected ignores events until
        // setTabListener has supplied a listener, so selections made before that are dropped.
        navigationBar.setOnTabSelectedListener(this);
        rootViewHolder.getContentView().setBackgroundColor(layoutProvider.getBackgroundColor());

        navigationBar.setTabIconTintColors(layoutProvider.getItemIconTintList());
        navigationBar.setTabTextColors(layoutProvider.getItemTextColor());
        navigationBar.setTabBackground(layoutProvider.getItemBackground());
        navigationBar.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
    }

    @Override
    public View getView() {
        return rootViewHolder.getRootView();
    }

    @Override
    public void clear() {
        navigationBar.removeAllTabs();
    }

    @Override
    public void setCurrentTab(int position) {
        // position must index a tab already added through addTabs; an index outside that range
        // does not address an existing tab.
        navigationBar.getTabAt(position).select();
    }

    @Override
    public void setTabListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void showEmptyMessage(String localString, float fontSize) {
        Context themeContext = rootViewHolder.getContentView().getContext();
        TextView textView = new TextView(themeContext);
        // fontSize is applied as raw pixels, not scaled units, so the caller must pass a size that
        // is already scaled; NavigationPresenterImpl passes one from getFontSize.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setText(localString);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(layoutProvider.getTextColor());
        textView.setTypeface(layoutProvider.getHeaderFont());
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The label is added on top of whatever the content view already holds; clear removes only
        // tabs, not this label.
        rootViewHolder.getContentView().addView(textView, mp);
    }

    /**
     * The control with id "more-tab-button" gets the bundled overflow icon, and every other
     * control gets an AsyncDrawable loaded from its image URL. The control id stored as the tag is
     * cast back to String when the tab is selected.
     */
    private BottomNavigationBar.Tab makeNewTabSpec(Control control) {
        Drawable menuItemDrawable = "more-tab-button".equals(control.getControlId()) ?
                ContextCompat.getDrawable(navigationBar.getContext(), R.drawable.more_tab_icon) :
                new AsyncDrawable(control.getImageUrl(), navigationBar.getResources());
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());

        return navigationBar.newTab()
                .setIcon(menuItemDrawable)
                .setTitle(control.getName())
                .setTypeface(typeFace)
                .setTag(control.getControlId());
    }

    @Override
    public void addTabs(List<NavigationPresenterImpl.SMenuItem> items) {
        for (NavigationPresenterImpl.SMenuItem item : items) {
            BottomNavigationBar.Tab tabSpec = makeNewTabSpec(item.control);
            navigationBar.addTab(tabSpec);
        }
    }

    @Override
    public void onTabSelected(BottomNavigationBar.Tab tab) {
        if (listener != null) {
            listener.changeTab(tab.getPosition(), (String) tab.getTag());
        }
    }

    @Override
    public void onTabUnselected(BottomNavigationBar.Tab tab) {

    }

    @Override
    public void onTabReselected(BottomNavigationBar.Tab tab) {
        if (listener != null) {
            listener.changeTab(tab.getPosition(), (String) tab.getTag());
        }
    }

    @Override
    public boolean backButtonPressed() {
        return false;
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        return false;
    }
}
