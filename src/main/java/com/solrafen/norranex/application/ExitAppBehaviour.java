/*
 * Implementations get the main screen's activity and decide what exiting means.
 */
package com.solrafen.norranex.application;

import android.app.Activity;

/**
 * What leaving the app from its main screen does.
 */
public interface ExitAppBehaviour {

    void exit(Activity activity);
}
