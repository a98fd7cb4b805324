/*
 * A settings row showing whether cookies are accepted; tapping it opens a confirmation dialog
 * where accepting stores true and cancelling stores false and also wipes the WebView cookie store.
 * The flag lives in the app preferences reached through the application module, and the "Yes"/"No"
 * summary is refreshed after each write.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.utils.CookieConfirmationDialog;

public class CookiePreference extends Preference {

    public CookiePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTitle("Use cookie");
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();

        // Without an app module there are no prefs to read, so the row is disabled;
        // setAcceptedCookies also skips the write in that case.
        if (appModule == null) {
            setSummary("Off");
            setEnabled(false);
        } else {
            changeSummary(appModule.getAppPrefsProvider().getAppPrefs().isAcceptedCookies());
        }
    }

    @Override
    protected void onClick() {
        CookieConfirmationDialog.show(getContext(), new CookieConfirmationDialog.Listener() {
            @Override
            public void onCancel() {
                setAcceptedCookies(false);
                // Declining clears the flag and also deletes cookies that were already stored, not
                // just future ones.
                clearCookies(getContext());
            }

            @Override
            public void onAccept() {
                setAcceptedCookies(true);
            }
        });
    }

    private void setAcceptedCookies(boolean isAcceptedCookies) {
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getAppPrefsProvider().getAppPrefs().setAcceptedCookies(isAcceptedCookies);
            changeSummary(isAcceptedCookies);
        }
    }

    @SuppressWarnings("deprecation")
    private void clearCookies(Context context) {
        // From API level 22 the cookies are removed asynchronously and flush persists the change;
        // older releases need CookieSyncManager started around the removal and a final sync to
        // push it to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void changeSummary(boolean isAcceptedCookies) {
        setSummary(isAcceptedCookies ? "Yes" : "No");
    }
}
