/*
 * Moves the app between logged-in and anonymous states. loginUser and the logout paths both set
 * the user on NorranexApplication and post a sticky UserInfoChanged on the EventBus, which the
 * rest of the app reacts to. Logout runs its server calls on an io thread and returns to the main
 * thread, and finishLogout is the one place where the user is dropped. The preference helpers map
 * UserLoginInfo fields to fixed keys. The validators return the message for the dialogs, and an
 * empty string means accept.
 */
package com.solrafen.norranex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.interfaces.LogoutListener;
import com.solrafen.norranex.network.NorranexApiClient;
import com.solrafen.norranex.network.commands.LogoutOAuthCommand;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Logs the user in and out of the loaded app, keeps the logged-in user in preferences and checks
 * the credentials typed in the login and sign-up dialogs.
 */
public class LoginUtils {

    /**
     * Preference keys, one per UserLoginInfo field. storeUserInfoToPreferences may put a prefix
     * before them, but loginInfoFromPreferences always reads them bare.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_MEMBER_ID = "memberId";
    private static final String KEY_USER_TYPE = "userType";
    private static final String KEY_COMPANY_ID = "companyId";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_COMPANY_SIZE = "companySize";
    private static final String KEY_USER_GUID = "userGuid";

    /**
     * What a logout button asks for: mode "OAuth" also signs the user out of the button's OAuth
     * consumer.
     */
    public static class LogoutParams {
        /**
         * The defaults give a plain logout with no consumer, which is what logout() and the
         * confirmation dialog use.
         */
        public String mode = "General";
        public int consumerId = -1;
    }

    /**
     * Stores the user and tells the app, which reloads for that user.
     */
    public static void loginUser(UserLoginInfo userInfo) {
        // The user is set on the application before the event is posted, so handlers that read the
        // application see the new user. postSticky keeps the last event, so a subscriber that
        // registers later still receives it.
        NorranexApplication.getInstance().setUserInfo(userInfo);
        EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(userInfo));
    }

    public static void logout() {
        logout(new LogoutParams());
    }

    public static void logout(LogoutParams params) {
        logout(params, null);
    }

    /**
     * The OAuth sign-outs go to the server first, while the user is still known; then the stored
     * user is dropped and the app reloads as anonymous.
     */
    private static void logout(final LogoutParams params, final LogoutListener listener) {
        // Both steps run on an io thread because they make blocking calls, and the subscriber runs
        // on the main thread. finishLogout runs on success and on error, so a failed sign-out
        // still leaves the app anonymous.
        Completable.fromAction(() -> {
            // Only the exact, case-sensitive mode "OAuth" makes the consumer call; the default
            // "General" skips it.
            if ("OAuth".equals(params.mode)) {
                logoutFromConsumer(params.consumerId);
            }
            DataSourceUtils.logoutFromOAuthDataSources();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> finishLogout(listener), throwable -> {
                    Timber.e(throwable, "on logout");
                    finishLogout(listener);
                });
    }

    /**
     * Failures are logged and swallowed here, so a failed consumer call does not stop
     * logoutFromOAuthDataSources from running after it.
     */
    private static void logoutFromConsumer(int consumerId) {
        try {
            String processorUrl = NorranexApplication.getInstance().getProcessorUrl();
            // The user id is read from the application here, which is why this call must run
            // before finishLogout clears the user.
            LogoutOAuthCommand command = new LogoutOAuthCommand.Builder<>(processorUrl)
                    .setConsumerId(String.valueOf(consumerId))
                    .setDeviceId(Utils.getDeviceId())
                    .setUserId(NorranexApplication.getInstance().getUserInfo().getID())
                    .build();
            NorranexApiClient.getInstance().executeSync(command);
        } catch (Exception e) {
            Timber.e(e, "on OAuth consumer logout");
        }
    }

    private static void finishLogout(LogoutListener listener) {
        // The application gets null, but the event carries EMPTY_USER, so subscribers receive an
        // object rather than null.
        NorranexApplication.getInstance().setUserInfo(null);
        EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        if (listener != null) {
            listener.onLogout();
        }
    }

    public static void logoutConfirmation(Context context) {
        logoutConfirmation(context, null);
    }

    public static void logoutConfirmation(Context context, final LogoutListener listener) {
        // The dialog cannot be cancelled, so only its two buttons close it. OK starts a general
        // logout with no consumer sign-out and dismisses at once, without waiting for the
        // background work.
        new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("logoutConfirmationMessage", "Are you sure you want to logout?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, which) -> {
                    logout(new LogoutParams(), listener);
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * @return the message to show, or "" when the login and password may be sent
     */
    public static String validateUserCredentials(String login, String password) {
        // The login needs a non-whitespace character, but the password only needs to be non-empty.
        // So "   " passes as a password but not as a login, and the message of the first failing
        // check is returned.
        if (StringUtils.isBlank(login)) {
            return Utils.getLocalString("emptyEmailMessage", "Please enter your email address.");
        }
        if (StringUtils.isEmpty(password)) {
            return Utils.getLocalString("emptyPasswordMessage", "Please enter your password.");
        }
        return "";
    }

    /**
     * @return the message to show, or "" when the sign-up may be sent
     */
    public static String validateUserCredentials(String email, String userName, String password) {
        // The name is checked first, so when both the name and the email are blank, the name
        // message is shown.
        if (StringUtils.isBlank(userName)) {
            return Utils.getLocalString("emptyUserNameMessage", "Please enter your name.");
        }
        return validateUserCredentials(email, password);
    }

    /**
     * Sign-up is offered when the app config names a way to register.
     */
    public static boolean isSignUpEnabled() {
        Config config = NorranexApplication.getConfig();
        return config != null && config.getRegistrationTypes() != null && config.getRegistrationTypes().length > 0;
    }

    /**
     * @return the stored user, or null when nobody is logged in
     */
    public static UserLoginInfo loginInfoFromPreferences(SharedPreferences preferences) {
        // A missing id reads as -1 and returns the shared EMPTY_USER. Any other stored id builds a
        // fresh UserLoginInfo from the unprefixed keys.
        int id = preferences.getInt(KEY_ID, -1);
        if (id == -1) {
            return UserLoginInfo.EMPTY_USER;
        }
        UserLoginInfo info = new UserLoginInfo();
        info.setId(id);
        info.setEmail(preferences.getString(KEY_EMAIL, ""));
        info.setName(preferences.getString(KEY_NAME, ""));
        info.setPhone(preferences.getString(KEY_PHONE, ""));
        info.setMemberId(preferences.getString(KEY_MEMBER_ID, ""));
        info.setUserType(preferences.getString(KEY_USER_TYPE, ""));
        info.setCompanyId(preferences.getString(KEY_COMPANY_ID, ""));
        info.setCompany(preferences.getString(KEY_COMPANY, ""));
        // Company size is the only field that defaults to null when absent; the other strings
        // default to an empty string.
        info.setCompanySize(preferences.getString(KEY_COMPANY_SIZE, null));
        info.setUserGuid(preferences.getString(KEY_USER_GUID, ""));
        return info;
    }

    /**
     * @param keyPrefix put before every key, "" for the app's own user
     */
    public static void storeUserInfoToPreferences(SharedPreferences preferences, UserLoginInfo userInfo, String keyPrefix) {
        // Every key gets keyPrefix, e.g. prefix "x_" writes "x_id", "x_email" and so on, and
        // loginInfoFromPreferences does not read those. apply changes the in-memory values at once
        // and writes to disk in the background.
        preferences.edit()
                .putInt(keyPrefix + KEY_ID, userInfo.getID())
                .putString(keyPrefix + KEY_EMAIL, userInfo.getEmail())
                .putString(keyPrefix + KEY_NAME, userInfo.getName())
                .putString(keyPrefix + KEY_PHONE, userInfo.getPhone())
                .putString(keyPrefix + KEY_MEMBER_ID, userInfo.getMemberId())
                .putString(keyPrefix + KEY_USER_TYPE, userInfo.getUserType())
                .putString(keyPrefix + KEY_COMPANY_ID, userInfo.getCompanyId())
                .putString(keyPrefix + KEY_COMPANY, userInfo.getCompany())
                .putString(keyPrefix + KEY_COMPANY_SIZE, userInfo.getCompanySize())
                .putString(keyPrefix + KEY_USER_GUID, userInfo.getUserGuid())
                .apply();
    }
}
