/*
 * Adapts the app's Analytics events to Firebase Analytics. The Firebase instance is supplied
 * through create, and each event's name and parameters are passed on unchanged.
 */
package com.solrafen.norranex.logger;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app events to Firebase Analytics.
 */
public class FirebaseKitEventLogger implements Analytics.EventLogger {

    private final FirebaseAnalytics firebaseAnalytics;

    private FirebaseKitEventLogger(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    public static FirebaseKitEventLogger create(FirebaseAnalytics firebaseAnalytics) {
        return new FirebaseKitEventLogger(firebaseAnalytics);
    }

    @Override
    public void logEvent(Analytics.Event event) {
        // getParams may be null; the event is then sent with its name alone.
        firebaseAnalytics.logEvent(event.getName(), event.getParams());
    }
}
