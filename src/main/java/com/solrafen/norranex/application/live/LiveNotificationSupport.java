/*
 * Push-notification support for the live app: registration starts the registration intent service
 * only when the Play services check passes, and push notifications are always reported as
 * supported.
 */
package com.solrafen.norranex.application.live;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.AbstractNotificationSupport;
import com.solrafen.norranex.gcm.RegistrationIntentService;

class LiveNotificationSupport extends AbstractNotificationSupport {

    @Override
    public void register(Context ctx, String appGUID) {
        // If the check fails, the call returns without registering and without reporting the
        // failure to the caller.
        if (checkPlayServices(ctx)) {
            // The numeric user ID is converted to a string, and the app state read from the global
            // config is passed along with the app GUID.
            RegistrationIntentService.start(ctx, appGUID, String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()), NorranexApplication.getConfig().getAppState());
        }
    }

    @Override
    public boolean isSupportPushNotifications() {
        return true;
    }
}
