/*
 * Contract for location sources. Implementations answer whether location may be used, provide a
 * single location or ongoing updates, and expose the saved location, address and distance units.
 */
package com.solrafen.norranex.application.location;

import android.location.Address;
import android.location.Location;

import io.reactivex.Single;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public interface LocationStrategy {

    /**
     * Resolves to true when location can be used after any permission or settings prompts, and
     * false otherwise.
     */
    Single<Boolean> checkLocation(RxPermissionDispatcherActivity activity);
    Single<Location> singleUpdate();

    void subscribeToUpdates();
    void unsubscribeToUpdates();

    Location getLocation();
    Address getAddress();

    String getDistanceUnits();
    void setDistanceUnits(String units);
}
