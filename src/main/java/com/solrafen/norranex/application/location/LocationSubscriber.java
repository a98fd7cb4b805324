/*
 * Fans an RxJava location stream out to the listeners of a shared list. Each location goes to
 * every listener's onLocationUpdated, and the error that ends the stream goes to every listener's
 * onError.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

/**
 * Hands each location update, and the error that ends the updates, to every listener of the list.
 */
class LocationSubscriber extends DisposableObserver<Location> {

    private final List<OnLocationUpdatedListener> listeners;

    LocationSubscriber(List<OnLocationUpdatedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onNext(Location location) {
        // Loops over an array copy of the list, so a listener that adds or removes listeners
        // inside its callback does not disturb this loop.
        for (OnLocationUpdatedListener listener : listeners.toArray(new OnLocationUpdatedListener[0])) {
            listener.onLocationUpdated(location);
        }
    }

    @Override
    public void onError(Throwable e) {
        for (OnLocationUpdatedListener listener : listeners.toArray(new OnLocationUpdatedListener[0])) {
            listener.onError(e);
        }
    }

    /**
     * Completion is not passed on, so listeners never hear that updates stopped without an error.
     */
    @Override
    public void onComplete() {
        // NOP
    }
}
