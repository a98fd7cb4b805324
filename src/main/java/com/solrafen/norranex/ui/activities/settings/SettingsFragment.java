/*
 * Builds the settings preference screen from R.xml.settings, localizes the category titles, and
 * wires click handling for location, login/logout, profile update, OAuth logout, cookie clearing
 * and config cache. Entries that do not apply are removed from the user-info category: OAuth
 * logout when no OAuth data source exists, cookie clearing when the config reports no web view,
 * and the cookie preference when no app module is loaded or cookies are not in use. While resumed,
 * the fragment is registered on the default EventBus and refreshes the summaries and user-info
 * entries. A sticky UserInfoChanged event refreshes those entries too and may disable the login
 * entry.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.ui.fragments.UpdateUserFragment;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragment {

    private DistanceUnitPreference distanceUnitPreference;
    private UserInfoPreference userInfoPreference;
    private UpdateProfilePreference updateProfilePreference;
    private LocationPreference locationPreference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are inflated here, so every findPreference below depends on this call
        // running first. The casts assume the XML declares these keys with these preference
        // classes.
        addPreferencesFromResource(R.xml.settings);

        // The optional entries below are removed from this category.
        PreferenceCategory userPanelCategory = (PreferenceCategory) findPreference("user_info_cat");
        userPanelCategory.setTitle(Utils.getLocalString("userInfoButton", "User Info"));
        PreferenceCategory settingsCategory = (PreferenceCategory) findPreference("app_settings_cat");
        settingsCategory.setTitle(Utils.getLocalString("settingsTitle"));

        distanceUnitPreference = (DistanceUnitPreference) findPreference("pref_distance_unit");
        userInfoPreference = (UserInfoPreference) findPreference("pref_user_info");
        locationPreference = (LocationPreference) findPreference("pref_location");
        // Returning false reports the click as unhandled, so the framework's default preference
        // click handling still runs after the activity starts.
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), LocationSettingsActivity.class);
                startActivity(i);
                return false;
            }
        });
        userInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A logged-out state is detected by identity with the EMPTY_USER constant. A
                // non-blank default login form id takes precedence over the built-in LoginFragment
                // dialog. Any other user gets a logout confirmation instead.
                if (NorranexApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER) {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    Config config = NorranexApplication.getConfig();
                    if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                        SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
                        NorranexApplication.getFormManager().pushForm(sFormValue);
                    } else {
                        new LoginFragment().show(ft, "user_info_fragment");
                    }
                } else {
                    LoginUtils.logoutConfirmation(getActivity());
                }
                return false;
            }
        });
        updateProfilePreference = (UpdateProfilePreference) findPreference("pref_update_profile");
        updateProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                new UpdateUserFragment().show(ft, "dialog");
                return false;
            }
        });

        // Sets the titles and enabled flags of the user-info entries once listeners are attached.
        // onResume and user-change events repeat this.
        updateUserInfoCategory();

        Preference logoutPreference = findPreference("pref_oauth_logout");
        if (DataSourceUtils.hasDataSourceWithOAuth()) {
            logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // OAuth logout runs off the main thread. Afterwards the hosting activity is
                    // finished only if the fragment is still attached, because getActivity returns
                    // null once it is detached.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            DataSourceUtils.logoutFromOAuthDataSources();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }.execute();
                    return true;
                }
            });
        } else {
            userPanelCategory.removePreference(logoutPreference);
        }
        PreferenceCategory dataCategory = (PreferenceCategory) findPreference("data_cat");

        Preference clearCookiesPreference = findPreference("pref_clear_cookies");

        if (NorranexApplication.getConfig() != null && NorranexApplication.getConfig().isWebViewExist()) {

            // The CookieSyncManager instance is created before CookieManager is used, which older
            // platform levels require.
            CookieSyncManager.createInstance(getActivity());

            // The entry starts disabled when there are no cookies to clear.
            clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());

            clearCookiesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showConfirmationDialog(preference);
                    return true;
                }
            });
        } else {
            userPanelCategory.removePreference(clearCookiesPreference);
        }


        Preference useCookiePreference = findPreference("use_cookie");
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        // Removed when no app module is loaded, which also keeps getConfig from being called on
        // null.
        if (appModule == null || !appModule.getConfig().isUseCookie()) {
            userPanelCategory.removePreference(useCookiePreference);
        }

        final Preference clearConfigPref = findPreference("clear_config_cache");
        dataCategory.removePreference(clearConfigPref);
        clearConfigPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NorranexAppModule module = NorranexApplication.getInstance().getAppModule();
                if (module != null) {
                    module.getConfigCache().clear();
                }
                return true;
            }
        });

        // Returns the framework's own list view once every preference has been configured.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Action bar style, navigation and title are applied after view state is restored on each
        // view creation. applyActionBarStyle returns without changes when no app module is loaded.
        applyActionBarStyle();
    }

    private void applyActionBarStyle() {
        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule == null) {
            return;
        }
        ActionBarPresenter abp = appModule.getActionBarPresenter();
        AppTheme theme = NorranexApplication.getAppTheme();
        Activity activity = getActivity();
        // Style is applied only when a theme exists, but navigation, the options menu flag and the
        // localized title are set either way.
        if (theme != null) {
            abp.applyStyle(activity, theme);
        }
        abp.applyNavigation(activity, true);
        setHasOptionsMenu(true);

        abp.setTitle(activity, Utils.getLocalString(activity, "settingsTitle", R.string.settingsTitle));
    }

    private void updateUserInfoCategory() {
        userInfoPreference.update();
        updateProfilePreference.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause. Because the subscriber is sticky, the last posted
        // UserInfoChanged is delivered again right after each register, so the entries catch up
        // with changes made while paused.
        EventBus.getDefault().register(this);
        locationPreference.updateSummary();
        distanceUnitPreference.updateSummary();
        updateUserInfoCategory();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the preferences can be updated directly here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UserInfoChanged userInfoChanged) {
        updateUserInfoCategory();


        UserLoginInfo userInfo = userInfoChanged.loginInfo;
        // Applies only to anonymous users: when the module reports that a reload should follow
        // this login change, the login entry is disabled.
        if (userInfo.isAnonymous()) {
            NorranexAppModule module = NorranexApplication.getInstance().getAppModule();
            if (module.shouldReloadAfterLoginChange(userInfo)) {
                userInfoPreference.setEnabled(false);
            }
        }
    }

    /**
     * Shared confirmation for clearing cookies. Cancel only dismisses. The positive button clears
     * cookies using the current activity as context.
     */
    public void showConfirmationDialog(final Preference preference) {
        new AlertDialog.Builder(getActivity())
                .setMessage(Utils.getLocalString(
                        "deleteDataConfirm", "Are you sure that you want to delete data?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(Utils.getLocalString("okButton", "okButton"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The enabled state is read again after clearing, so the entry
                                // stays enabled only while cookies remain.
                                clearCookies(getActivity());
                                preference.setEnabled(CookieManager.getInstance().hasCookies());
                                dialog.dismiss();
                            }
                        })
                .create()
                .show();
    }

    public void clearCookies(Context context) {
        // API 22 (LOLLIPOP_MR1) and above use removeAllCookies with no callback, then flush to
        // persist the change. Older levels clear through CookieSyncManager, bracketed by startSync
        // and stopSync and followed by sync to write the change out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
