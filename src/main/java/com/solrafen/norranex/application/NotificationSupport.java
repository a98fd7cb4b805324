/*
 * register takes the app GUID and unregister an authorized entity; isSupportPushNotifications lets
 * callers skip both where push is unsupported.
 */
package com.solrafen.norranex.application;

import android.content.Context;

/**
 * Registers the device for push notifications of the loaded app.
 */
public interface NotificationSupport {

    void register(Context context, String appGUID);

    void unregister(Context context, String authorizedEntity);

    boolean isSupportPushNotifications();
}
