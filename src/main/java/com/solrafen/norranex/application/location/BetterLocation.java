/*
 * Used as an RxJava filter predicate; it reads the saved location from AppPrefs on every test and
 * keeps no state of its own.
 */
package com.solrafen.norranex.application.location;

import android.location.Location;

import com.solrafen.norranex.preferences.AppPrefs;

import io.reactivex.functions.Predicate;

/**
 * Lets a location through when it is better than the saved one: there is no saved location
 * (latitude 0), it is more than two minutes newer, or it is not older by that much and at least as
 * accurate.
 */
class BetterLocation implements Predicate<Location> {

    /**
     * 120000 ms.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private final AppPrefs appPrefs;

    BetterLocation(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
    }

    @Override
    public boolean test(Location location) {
        Location saved = appPrefs.getCurrentLocation();
        if (saved.getLatitude() == 0) {
            return true;
        }
        long timeDelta = location.getTime() - saved.getTime();
        // Take a saved fix at time 0: a new fix at 150000 ms passes whatever its accuracy, while
        // one at -150000 ms is rejected by the next check.
        if (timeDelta > TWO_MINUTES) {
            return true;
        }
        if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        // Accuracy is a radius in metres, so <= keeps fixes that are as tight or tighter, and
        // equal radii pass.
        return location.getAccuracy() <= saved.getAccuracy();
    }
}
