/*
 * A settings row whose summary describes the saved location; every constructor rebuilds it through
 * updateSummary, and code in the same package can call that method again. The summary prefers the
 * saved address, then raw coordinates, then a "determining" message while the current location is
 * in use, and otherwise an error message.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;

public class LocationPreference extends Preference {
    public LocationPreference(Context context) {
        super(context);

        updateSummary();
    }

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateSummary();
    }

    public LocationPreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);

        updateSummary();
    }

    void updateSummary() {
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        // Without the app module the summary is blanked and this method leaves the title
        // untouched.
        if (appModule == null) {
            setSummary("");
            return;
        }

        final AppPrefs appPrefs = appModule.getAppPrefsProvider().getAppPrefs();
        setTitle(Utils.getLocalString("destinationLocationViewTitle"));

        Address address = appPrefs.getCurrentAddress();
        Location location = appPrefs.getCurrentLocation();

        if (address != null) {
            setSummary(LocationUtils.addressToString(address));
        } else if (location != null) {
            // %f prints six decimals, for example 52.520008,13.404954; String.format uses the
            // default locale, so the decimal separator may come out as a comma.
            setSummary(String.format("%f,%f", location.getLatitude(), location.getLongitude()));
        } else if (appPrefs.getUseCurrentLocation()) {
            setSummary(Utils.getLocalString("determiningText"));
        } else {
            setSummary(Utils.getLocalString("unableToDetermineLocationErrorMessage"));
        }
    }
}
