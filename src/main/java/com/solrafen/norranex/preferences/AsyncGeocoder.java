/*
 * Holds one Geocoder built on the application context, so it does not keep the passed context
 * alive, and on the locale that is the default at construction.
 */
package com.solrafen.norranex.preferences;

import android.content.Context;
import android.location.Geocoder;

import java.util.Locale;

/**
 * The platform geocoder of the device's locale, for the location strategies.
 */
public class AsyncGeocoder {

    private final Geocoder geocoder;

    public AsyncGeocoder(Context context) {
        geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
    }
}
