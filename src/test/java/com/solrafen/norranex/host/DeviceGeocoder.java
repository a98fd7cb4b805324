/*
 * Answers Geocoder lookups from one static list of addresses that a test sets with know before the
 * app asks. Because the list is static, every Geocoder the app makes sees the same addresses, and
 * they stay until the next know call replaces them.
 */
package com.solrafen.norranex.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service, which a Geocoder asks on a device: it knows the addresses a test gives it
 * (know), answers a position with the nearest of them within a kilometre, and a name with those whose lines
 * hold it. Robolectric's own geocoder answers per Geocoder instance, and the app makes a new one for each call.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final float NEAR_METRES = 1000;
    private static final List<Address> known = new ArrayList<>();

    /** The addresses the geocoding service knows (in place of those it knew), each with its position. */
    public static void know(Address... addresses) {
        known.clear();
        java.util.Collections.addAll(known, addresses);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Address nearest = null;
        // The limit starts at one kilometre and shrinks to each closer match. With <=, an address
        // exactly as near as the best so far replaces it, so a tie goes to the later one.
        // Addresses at 300 m and 800 m give the 300 m one; one at 1200 m alone gives an empty
        // list.
        float best = NEAR_METRES;
        for (Address address : known) {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), metres);
            if (metres[0] <= best) {
                best = metres[0];
                nearest = address;
            }
        }
        // At most one address comes back, however large maxResults is; zero or less gives none.
        if (nearest != null && maxResults > 0) {
            found.add(nearest);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        // Case and outer spaces are ignored: " MAIN st" matches a line "12 Main St". A blank name
        // matches nothing.
        String wanted = locationName.toLowerCase(Locale.ROOT).trim();
        for (Address address : known) {
            StringBuilder lines = new StringBuilder();
            // Joins all lines with spaces, so a name can match across two lines.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.append(address.getAddressLine(i)).append(' ');
            }
            if (found.size() < maxResults && !wanted.isEmpty() && lines.toString().toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(address);
            }
        }
        return found;
    }
}
