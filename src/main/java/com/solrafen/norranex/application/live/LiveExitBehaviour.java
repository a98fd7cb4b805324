/*
 * Calls finish on the given activity only; other activities in the task are left as they are.
 */
package com.solrafen.norranex.application.live;

import android.app.Activity;

import com.solrafen.norranex.application.ExitAppBehaviour;

/**
 * A live app exits by finishing its main screen.
 */
class LiveExitBehaviour implements ExitAppBehaviour {

    @Override
    public void exit(Activity activity) {
        activity.finish();
    }
}
