/*
 * Reads the current user from the module's credentials provider and sets four values on the
 * Crashlytics instance. The app id and the user's email and name go in as custom keys, and the
 * user id becomes the Crashlytics user.
 */
package com.solrafen.norranex.application.live;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrafen.norranex.application.CrashReportDataMaker;
import com.solrafen.norranex.config.UserLoginInfo;

/**
 * Attaches the app id and the user to crash reports as Crashlytics custom keys.
 */
class LiveCrashReportDataMaker implements CrashReportDataMaker {

    private final LiveAppModule appModule;

    public LiveCrashReportDataMaker(LiveAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public void make() {
        // If getUserInfo returns null, the calls below throw NullPointerException.
        UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();

        FirebaseCrashlytics.getInstance().setCustomKey("AppId", appModule.getAppId());
        // String.valueOf turns the numeric id into text because setUserId takes a String.
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userInfo.getID()));
        FirebaseCrashlytics.getInstance().setCustomKey("userEmail", userInfo.getEmail());
        FirebaseCrashlytics.getInstance().setCustomKey("userName", userInfo.getName());
    }
}
