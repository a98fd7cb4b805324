/*
 * Contract the presenters use to fill and drive the navigation views. It adds tabs, selects one,
 * reports tab changes, shows a message when there are none, and handles back and menu events.
 */
package com.solrafen.norranex.ui.applayouts;

import android.view.MenuItem;
import android.view.View;

import java.util.List;

/**
 * The navigation views of the app screen (bottom bar or side drawer) around the form content.
 */
public interface NavigationLayout {
    View getView();

    void clear();

    void addTabs(List<NavigationPresenterImpl.SMenuItem> items);

    void setCurrentTab(int position);

    void setTabListener(OnTabChangeListener listener);

    void showEmptyMessage(String message, float fontSize);

    boolean backButtonPressed();

    boolean optionsItemSelected(MenuItem item);
}
