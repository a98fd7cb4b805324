/*
 * Location strategy for when the device's current location is not used. It grants location without
 * asking for permissions, always reports the location already saved in preferences, and treats
 * update subscriptions as no-ops.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

import com.solrafen.norranex.preferences.AppPrefs;

import io.reactivex.Single;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class ConstantLocationStrategy extends AbstractLocationStrategy {

    public ConstantLocationStrategy(AppPrefs prefs) {
        super(prefs);
    }

    @Override
    public Single<Boolean> checkLocation(RxPermissionDispatcherActivity activity) {
        // No permission or settings check is needed because the device location is never read.
        return Single.just(true);
    }

    @Override
    public Single<Location> singleUpdate() {
        // Emits the saved location as it is, with no device request.
        return Single.just(getLocation());
    }

    @Override
    public void subscribeToUpdates() {
        // NOP
    }

    @Override
    public void unsubscribeToUpdates() {
        // NOP
    }
}
