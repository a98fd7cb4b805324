/*
 * Analytics event for a user logging in, with no parameters.
 */
package com.solrafen.norranex.logger;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A user has logged in.
 */
public class LoginEvent implements Analytics.Event {

    @Override
    public String getName() {
        // Firebase's predefined login event name, so Analytics reports it as its standard login
        // event.
        return FirebaseAnalytics.Event.LOGIN;
    }

    @Override
    public Bundle getParams() {
        return null;
    }
}
