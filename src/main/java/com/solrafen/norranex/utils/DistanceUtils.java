/*
 * Computes great-circle distances on a sphere of mean Earth radius and converts between
 * kilometres, metres, miles and yards. calcDistanceFromCurrentLocation feeds the app's current
 * location and an address into calcDistance.
 */
package com.solrafen.norranex.utils;

import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Address;

/**
 * Great-circle distances and conversions between kilometres, metres, miles and yards.
 */
public class DistanceUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Kilometres in one international mile.
     */
    private static final double KM_IN_MILE = 1.609344;
    private static final double YARDS_IN_MILE = 1760.0;

    /**
     * Haversine distance in kilometres between two points given in degrees.
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians; e.g. one degree of latitude along a meridian gives c
        // ≈ 0.017453 and about 111.19 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_KM * c;
    }

    /**
     * Distance in kilometres from the current location to the address, or 0 when the current
     * location is not known.
     */
    public static double calcDistanceFromCurrentLocation(Address address) {
        Location location = NorranexApplication.getInstance().getLocation();
        // 0 also covers a null address, and it is what two equal points give as well.
        if (Utils.isLocationEmpty(location) || address == null) {
            return 0;
        }
        return calcDistance(location.getLatitude(), location.getLongitude(), address.getLatitude(), address.getLongitude());
    }

    public static double km2mi(double km) {
        // E.g. 10 km / 1.609344 ≈ 6.214 mi.
        return km / KM_IN_MILE;
    }

    public static double mi2km(double mi) {
        return mi * KM_IN_MILE;
    }

    public static double km2m(double km) {
        return km * 1000;
    }

    public static double mi2yd(double mi) {
        return mi * YARDS_IN_MILE;
    }
}
