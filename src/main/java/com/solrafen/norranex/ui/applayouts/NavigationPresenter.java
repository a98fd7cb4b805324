/*
 * Contract between the app screen and its navigation. setup wires it to the activity and form
 * manager and starts on the tab with the given id. applyNavigation updates the action bar after
 * each form change, and back and menu events are offered to it.
 */
package com.solrafen.norranex.ui.applayouts;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.navigation.FormManager;

/**
 * Puts the app screen's navigation up, fills it with the config's tabs and follows the forms shown.
 */
public interface NavigationPresenter {
    void setup(AppCompatActivity activity, FormManager formManager, String currentTabId);

    /**
     * Called after each form change with whether the form shown is the first one of its tab.
     */
    void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean firstFormForTab);

    boolean backButtonPressed();

    boolean optionsItemSelected(MenuItem item);

    int getCurrentTabIndex();
}
