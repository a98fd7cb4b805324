/*
 * Contract that splits action bar work into two parts. Its look covers style, navigation, title
 * and the up button. Its menu covers which resource to inflate, how to adjust it for the app
 * module, config, form manager and selected tab, and whether a tap was handled.
 */
package com.solrafen.norranex.application;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.navigation.FormManager;

/**
 * Styles the action bar of the app's screens and runs its menu.
 */
public interface ActionBarPresenter {

    void applyStyle(Activity activity, AppTheme appTheme);

    void applyNavigation(Activity activity, boolean showBackButton);

    void setTitle(Activity activity, String title);

    void setDisplayHomeAsUpEnabled(Activity activity, boolean enabled);

    /**
     * The menu resource of the main screen.
     */
    int getMenu();

    void configureMenu(Activity context, Menu menu, NorranexAppModule appModule, Config config, FormManager formManager, int currentTabIndex);

    /**
     * Returns true when the item was one of the presenter's.
     */
    boolean processMenuItemClick(Activity activity, MenuItem item);
}
