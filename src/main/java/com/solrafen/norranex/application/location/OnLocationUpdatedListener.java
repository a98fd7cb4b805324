/*
 * Receives each location update, and the error that ends the updates.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

public interface OnLocationUpdatedListener {

    void onLocationUpdated(Location location);

    void onError(Throwable throwable);
}
