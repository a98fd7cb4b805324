/*
 * Counts app launches in a dedicated shared-preferences file and, once the config's thresholds are
 * reached, shows one of two one-time dialogs: rate the app, or sign up. init must run before
 * showReminders, which does nothing while settings is null; init also counts the launch at most
 * once per process. Each shown flag is saved before its dialog appears, so pressing Later still
 * uses up the popup. At most one popup appears per call, rating first.
 */
package com.solrafen.norranex.ui.popupreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.PlayStoreIntent;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * The popups the config asks for after some launches of the app: rate the app, and sign up. A
 * condition is the number of launches after which the popup shows once; 0 turns it off.
 */
public class PopupReminders {

    /**
     * Name of the preferences file that holds the launch count and the two shown flags.
     */
    private static final String PREFERENCES = "popupreminders";
    private static final String LAUNCHES = "launches";
    private static final String RATE_SHOWN = "rateShown";
    private static final String SIGNUP_SHOWN = "signupShown";

    /**
     * Set by init; while null, showReminders returns at once.
     */
    private static Config.PopupMessageSettings settings;
    /**
     * Static, so it lasts for the process: calling init again updates settings without counting
     * another launch.
     */
    private static boolean launchCounted = false;

    /**
     * Takes the config's settings; the first call in a process counts one launch.
     */
    public static void init(Config.PopupMessageSettings popupMessageSettings) {
        settings = popupMessageSettings;
        if (!launchCounted) {
            launchCounted = true;
            SharedPreferences preferences = PreferenceManager.getSharedPreferences(PREFERENCES);
            // Read, increment and write of the stored count. apply() saves in the background, but
            // the in-memory value changes at once, so a following showReminders already sees the
            // new count.
            preferences.edit().putInt(LAUNCHES, preferences.getInt(LAUNCHES, 0) + 1).apply();
        }
    }

    /**
     * Shows the popups whose launch count has been reached and that were not shown yet.
     */
    public static void showReminders(Activity activity) {
        if (settings == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getSharedPreferences(PREFERENCES);
        int launches = preferences.getInt(LAUNCHES, 0);
        // Rate has priority. With both conditions at 3, the first call on launch 3 shows the rate
        // popup and sets rateShown; the next call finds rate already shown and offers sign-up.
        if (isDue(settings.rateshowCondition, launches) && !preferences.getBoolean(RATE_SHOWN, false)) {
            // The flag is saved before the dialog is built, so the popup is never offered again
            // whichever button is pressed.
            preferences.edit().putBoolean(RATE_SHOWN, true).apply();
            showRateReminder(activity);
        } else if (isDue(settings.signupShowCondition, launches) && !preferences.getBoolean(SIGNUP_SHOWN, false)
                && needSignup()) {
            // needSignup is tested before this point, so for a signed-in user the flag stays unset
            // and the popup can still come later once no user is signed in.
            preferences.edit().putBoolean(SIGNUP_SHOWN, true).apply();
            showSignupReminder(activity);
        }
    }

    private static boolean isDue(int condition, int launches) {
        // A condition of 0 or less turns the popup off. Otherwise the popup is due from that
        // launch on: with condition 5, a popup not shown on launch 5 still shows on launch 6.
        return condition > 0 && launches >= condition;
    }

    private static boolean needSignup() {
        // Sign-up is suggested only when the config names a default sign-up form and the current
        // user is the EMPTY_USER instance, compared by reference.
        Config config = NorranexApplication.getConfig();
        return config != null && StringUtils.isNotBlank(config.getDefaultSignUpFormId())
                && NorranexApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER;
    }

    private static void showRateReminder(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("rateAppMessage", "Do you like this app? Please rate it."))
                .setPositiveButton(Utils.getLocalString("rateButton", "Rate"), (dialog, which) -> {
                    // The custom store address is used only when its flag is on and the address is
                    // not blank; otherwise the intent comes from PlayStoreIntent for this app's
                    // package.
                    Intent intent = settings.useCustomStoreUrl && StringUtils.isNotBlank(settings.customStoreUrl)
                            ? new Intent(Intent.ACTION_VIEW, Uri.parse(settings.customStoreUrl))
                            : PlayStoreIntent.create(activity.getPackageName());
                    // resolveActivity guards startActivity, which throws ActivityNotFoundException
                    // when no app handles the intent; in that case the failure is only logged.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Timber.e("No app can open %s", intent.getData());
                    }
                })
                .setNegativeButton(Utils.getLocalString("laterButton", "Later"), null)
                .show();
    }

    private static void showSignupReminder(Activity activity) {
        // Pressing Sign up pushes a new form value for the default sign-up form. The form id is
        // read from the config at click time, not when the dialog is built.
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("signupReminderMessage", "Sign up to get the most of this app."))
                .setPositiveButton(Utils.getLocalString("signupButton", "Sign up"), (dialog, which) ->
                        NorranexApplication.getFormManager().pushForm(new SFormValue(NorranexApplication.getConfig().getDefaultSignUpFormId())))
                .setNegativeButton(Utils.getLocalString("laterButton", "Later"), null)
                .show();
    }
}
