/*
 * Base location strategy that stores all state in AppPrefs rather than in fields. Reads always
 * come from the preferences, and subclasses save new values through the protected setters. Because
 * of this, a strategy created later sees the location, address and units saved by an earlier one.
 */
package com.solrafen.norranex.application.location;

import android.location.Address;
import android.location.Location;

import com.solrafen.norranex.preferences.AppPrefs;

public abstract class AbstractLocationStrategy implements LocationStrategy {
    protected AppPrefs appPrefs;

    public AbstractLocationStrategy(AppPrefs prefs) {
        appPrefs = prefs;
    }

    @Override
    public Location getLocation() {
        return appPrefs.getCurrentLocation();
    }

    @Override
    public Address getAddress() {
        return appPrefs.getCurrentAddress();
    }

    @Override
    public String getDistanceUnits() {
        return appPrefs.getDistanceUnit();
    }

    @Override
    public void setDistanceUnits(String units) {
        appPrefs.setDistanceUnit(units);
    }

    /**
     * Protected so that only subclasses, such as those handling live updates, can replace the
     * saved location.
     */
    protected void setLocation(Location location) {
        appPrefs.setCurrentLocation(location);
    }

    protected void setAddress(Address address) {
        appPrefs.setCurrentAddress(address);
    }
}
