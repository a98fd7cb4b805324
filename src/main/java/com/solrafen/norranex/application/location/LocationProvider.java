/*
 * Holds the active location strategy and picks it from the "use current location" preference. The
 * choice is SavedCurrentLocationStrategy when the preference is on and ConstantLocationStrategy
 * when it is off. Changing the preference through setUseCurrentLocation rebuilds the strategy.
 */
package com.solrafen.norranex.application.location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.preferences.AppPrefs;

public class LocationProvider {
    private final AppPrefs appPrefs;
    private LocationStrategy strategy;

    public LocationProvider(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
        updateStrategy();
    }

    /**
     * Never null after construction, because the constructor chooses a strategy. A caller that
     * keeps the returned object will not see a replacement made by setUseCurrentLocation.
     */
    public LocationStrategy getStrategy() {
        return strategy;
    }

    public void setUseCurrentLocation(boolean value) {
        appPrefs.setUseCurrentLocation(value);
        updateStrategy();
    }

    /**
     * Writes the units both to preferences and through the current strategy.
     */
    public void setDistanceUnits(String units) {
        appPrefs.setDistanceUnit(units);
        strategy.setDistanceUnits(units);
    }

    /**
     * Always creates a new instance, even when the preference is unchanged.
     */
    private synchronized void updateStrategy() {
        strategy = appPrefs.getUseCurrentLocation()
                ? new SavedCurrentLocationStrategy(NorranexApplication.getContext(), appPrefs)
                : new ConstantLocationStrategy(appPrefs);
    }
}
