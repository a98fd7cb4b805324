/*
 * Shared action-bar behaviour for activities. It wraps either the support action bar or the
 * framework action bar behind ActionBarWrapper, then applies the theme colour, a darker status-bar
 * colour, the title and the up button. It localizes the settings, login and logout menu items and
 * shows or hides the settings, login, logout and offline items. It also handles clicks on those
 * four items, and the login and logout flows that reach the refresh callback end in a sticky
 * RefreshApplication event on the default EventBus. Subclasses only supply the menu resource.
 */
package com.solrafen.norranex.application;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.SignUpControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.interfaces.LogoutListener;
import com.solrafen.norranex.navigation.FormManager;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.ui.view.DataPreloadManager;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class BaseActionBarPresenter implements ActionBarPresenter {

    /**
     * A new wrapper is created on every call; AppCompatActivity is checked first because it is
     * also an Activity, and its bar must come from getSupportActionBar.
     */
    private ActionBarWrapper get(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            return new AppCompatActionBarWrapper((AppCompatActivity) activity);
        } else {
            return new ActionBarWrapperImpl(activity);
        }
    }

    public void applyNavigation(Activity activity, boolean showBackButton) {
        applyNavigationInternal(get(activity), showBackButton);
    }

    /**
     * The bar is shown before the up button is set, so the button is applied to a visible bar.
     */
    private void applyNavigationInternal(ActionBarWrapper actionBar,
            boolean showBackButton) {
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
    }

    @Override
    public final void applyStyle(Activity activity, AppTheme appTheme) {
        applyStyleInternal(activity, get(activity), appTheme);
    }

    /**
     * Both wrappers ignore setTypeface, so the typeface has no visible effect here; the status-bar
     * colour is set only on API 21 and above, where Window.setStatusBarColor exists.
     */
    protected void applyStyleInternal(Activity activity, ActionBarWrapper actionBar,
            AppTheme appTheme) {
        actionBar.show();
        actionBar.setBackground(new ColorDrawable(appTheme.getNavBarColor()));
        actionBar.setTypeface(StylingUtils.getAppTypeFace());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getStatusBarColor(appTheme));
        }
    }

    /**
     * Darkens the nav-bar colour to three quarters per channel, multiplying before dividing so
     * integer division keeps precision; for example 0xFF3366 gives r 255*3/4=191, g 153/4=38 and b
     * 306/4=76, which is 0xBF264C. Color.rgb returns an opaque colour, so any alpha in the theme
     * colour is dropped.
     */
    private int getStatusBarColor(AppTheme appTheme) {
        int color = appTheme.getNavBarColor();
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int mul = 3;
        int div = 4;

        return Color.rgb(mul * r / div, mul * g / div, mul * b / div);
    }

    @Override
    public final void setTitle(Activity activity, String title) {
        get(activity).setTitle(title);
    }

    @Override
    public final void configureMenu(Activity context, Menu menu, NorranexAppModule appModule, Config config, FormManager formManager, int currentTabIndex) {
        // Each item is localized first, then its visibility is set; items with ids not listed in
        // the two switches are left unchanged.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            localizeItem(menuItem);
            checkItemVisibility(menuItem, appModule, config, formManager, currentTabIndex);
        }
    }

    /**
     * Returns true only for the four known item ids. When config is null, the settings, login and
     * logout items are all hidden.
     */
    protected boolean checkItemVisibility(MenuItem item, NorranexAppModule appModule, Config config, FormManager formManager, int currentTabIndex) {
        boolean showLoginIfNeeded  = false;
        boolean isFirstTab = currentTabIndex == 0;

        // The current tab comes from the passed formManager, while the first-form check below uses
        // the application's form manager.
        String viewId = formManager.getCurrentTab();

        boolean isFirstFormForTab =  NorranexApplication.getFormManager().isFirstFormForTab(viewId) ;
        boolean showLoginButtonOnFirstTab = config != null && config.isShowLoginButtonOnFirstTab();
        boolean hasSignUpOrLoginControl   = config != null && (config.getControlById(viewId) instanceof SignUpControl || config.getControlById(viewId) instanceof LoginControl);
        boolean validNavigationType = config != null && config.getNavigationSettings().getNavigationType() == NavigationSettings.BOTTOM_TAB;
        // The login or logout button is offered only when all five hold: first tab, the current
        // view is not a sign-up or login control, the config flag is on, it is the first form of
        // the tab, and navigation is bottom tabs.
        if(isFirstTab && !hasSignUpOrLoginControl && showLoginButtonOnFirstTab && isFirstFormForTab && validNavigationType ){
            showLoginIfNeeded = true;
        }

        // The user counts as logged in when the user info is not the EMPTY_USER instance, a
        // reference comparison.
        boolean needShowLogout =
                NorranexApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;

        boolean needShowSettingsInMenu = config != null && config.isShowSettingsButtonOnFirstTab();


        switch (item.getItemId()) {
            case R.id.menu_settings: {
                // Settings visibility depends only on the tab, the settings flag and bottom-tab
                // navigation, not on the login conditions above.
                item.setVisible(isFirstTab && needShowSettingsInMenu && validNavigationType);
            }
            break;
            case R.id.menu_login:
                // Login and logout share the showLoginIfNeeded gate and are never both visible,
                // because needShowLogout picks one of them.
                item.setVisible(showLoginIfNeeded && !needShowLogout);
                break;
            case R.id.menu_logout:
                item.setVisible(showLoginIfNeeded && needShowLogout);
                break;
            case R.id.menu_offline:
                item.setVisible(DataPreloadManager.getInstance().isOffline());
                break;
            default:
                // Unknown ids return false without touching visibility.
                return false;
        }
        return true;
    }

    /**
     * Titles come from the localization keys, with English defaults when a key is missing or
     * empty; the offline item is not localized here and returns false.
     */
    protected boolean localizeItem(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                item.setTitle(Utils.getLocalString("settingsButton", "Settings"));
                break;
            case R.id.menu_login:
                item.setTitle(Utils.getLocalString("loginButton", "Login"));
                break;
            case R.id.menu_logout:
                item.setTitle(Utils.getLocalString("logoutButton", "Logout"));
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Returns false for unknown items so the caller can handle them itself.
     */
    public boolean processMenuItemClick(final Activity activity, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Failures when opening settings are logged and swallowed, and the item still
                // counts as handled.
                try {
                    activity.startActivity(new Intent(activity, SettingsActivity.class));
                } catch (Exception e) {
                    Timber.e(e, "Open settings dialog error");
                }
                break;
            case R.id.menu_login:
                // The config comes from the application singleton, not from a parameter. A
                // non-blank default login form id opens that form, and that path does not request
                // a refresh; otherwise a LoginFragment dialog refreshes the app after login.
                Config config = NorranexApplication.getConfig();
                if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                    SFormValue loginFormValue = new SFormValue(config.getDefaultLoginFormId());
                    NorranexApplication.getFormManager().pushForm(loginFormValue);
                } else {
                    FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                    LoginFragment loginFragment = new LoginFragment();
                    loginFragment.setLoginListener(new LoginListener() {
                        @Override
                        public void onLogin(UserLoginInfo userLoginInfo) {
                            refreshApp();
                        }
                    });
                    loginFragment.show(fragmentTransaction, "user_info_fragment");
                }
                break;
            case R.id.menu_logout:
                // The refresh is posted only if the confirmation leads to onLogout.
                LoginUtils.logoutConfirmation(activity, new LogoutListener() {
                    @Override
                    public void onLogout() {
                        refreshApp();
                    }
                });
                break;
            case R.id.menu_offline:
                // Flips the offline state; the offline item's visibility is recalculated in
                // checkItemVisibility.
                DataPreloadManager.getInstance().changeOfflineState();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity,boolean enabled) {
        get(activity).setDisplayHomeAsUpEnabled(enabled);
    }


    /**
     * Posted as sticky, so a subscriber that registers after the post still receives the last
     * refresh request.
     */
    protected void refreshApp() {
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }

    /**
     * Wraps the framework ActionBar; each call checks for null because an activity may have no
     * action bar, and then the call does nothing.
     */
    private static final class ActionBarWrapperImpl implements ActionBarWrapper {

        private final Activity activity;

        public ActionBarWrapperImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void setBackground(Drawable drawable) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(drawable);
            }
        }

        @Override
        public void setTypeface(Typeface typeface) {
            // typeface is not applied to this action bar
        }

        @Override
        public void setTitle(String title) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean show) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(show);
            }
        }

        public void show() {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        private ActionBar getActionBar() {
            return activity.getActionBar();
        }
    }

    /**
     * Same behaviour as the framework wrapper, but for the support action bar of an
     * AppCompatActivity.
     */
    private static final class AppCompatActionBarWrapper implements ActionBarWrapper {

        private final AppCompatActivity activity;

        public AppCompatActionBarWrapper(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void setBackground(Drawable drawable) {
            androidx.appcompat.app.ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(drawable);
            }
        }

        @Override
        public void setTypeface(Typeface typeface) {
            // typeface is not applied to this action bar
        }

        @Override
        public void setTitle(String title) {
            androidx.appcompat.app.ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean show) {
            androidx.appcompat.app.ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(show);
            }
        }

        public void show() {
            androidx.appcompat.app.ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        private androidx.appcompat.app.ActionBar getActionBar() {
            return activity.getSupportActionBar();
        }
    }
}
