/*
 * Timber tree that forwards warnings and more severe messages to Crashlytics. Messages go to the
 * Crashlytics log, and any attached exception is recorded as a non-fatal report.
 */
package com.solrafen.norranex.logger;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Puts warnings and errors into the Crashlytics log, and reports the exceptions logged with them.
 */
public class CrashlyticsReportingTree extends Timber.Tree {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // WARN, ERROR and ASSERT pass this check; verbose, debug and info messages never reach
        // log.
        return priority >= Log.WARN;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The message is logged even when an exception is attached, so the log shows the text that
        // came with the recorded exception.
        crashlytics.log(message);
        if (t != null) {
            crashlytics.recordException(t);
        }
    }
}
