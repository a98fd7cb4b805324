/*
 * Converts between coordinates, addresses and text, and builds the URLs of map snapshots.
 * Geocoding goes through a new platform Geocoder per call, in the device language. Lookups by
 * coordinates log failures and return null or "". getLocationStringByAddress writes the same
 * "latitude,longitude" text that parseLocation reads.
 */
package com.solrafen.norranex.utils;

import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.values.SLocationValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Geocoding through the platform Geocoder, "latitude,longitude" text and map snapshot URLs.
 */
public class LocationUtils {

    /**
     * Arguments 1 and 2 are latitude and longitude, used for both the center and the marker; 3 and
     * 4 are width and height in pixels.
     */
    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?center=%1$s,%2$s&zoom=15&size=%3$dx%4$d&markers=%1$s,%2$s";
    /**
     * Largest snapshot side the static map service serves.
     */
    private static final int MAX_MAP_SIZE = 640;
    private static final int DEFAULT_MAP_WIDTH = 640;
    private static final int DEFAULT_MAP_HEIGHT = 320;

    /**
     * Reads "latitude,longitude" (anything after a second comma is ignored); null for text that
     * does not hold two numbers.
     */
    public static SLocationValue parseLocation(String value, String description) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // E.g. " 12.5 , -3.25 " splits into two parts that trim to 12.5 and -3.25, while "12.5"
        // alone gives one part and null.
        String[] parts = value.split(",");
        if (parts.length < 2) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(parts[0].trim());
            double longitude = Double.parseDouble(parts[1].trim());
            return new SLocationValue(latitude, longitude, description);
        } catch (NumberFormatException e) {
            Timber.e(e, "Can't parse location %s", value);
            return null;
        }
    }

    /**
     * Snapshot as wide as the screen allows.
     */
    public static String getMapImageUrl(double latitude, double longitude) {
        // Resources.getSystem gives whole-screen metrics; e.g. a 1080 px wide screen gives 640 x
        // 320, and a 480 px one gives 480 x 240.
        int width = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, MAX_MAP_SIZE);
        if (width <= 0) {
            width = DEFAULT_MAP_WIDTH;
        }
        return getMapImageUrl(latitude, longitude, width, width / 2);
    }

    public static String getMapImageUrlDefaultSize(double latitude, double longitude) {
        return getMapImageUrl(latitude, longitude, DEFAULT_MAP_WIDTH, DEFAULT_MAP_HEIGHT);
    }

    private static String getMapImageUrl(double latitude, double longitude, int width, int height) {
        // String.valueOf writes doubles with a dot whatever the locale, so the coordinates stay
        // well-formed in the URL.
        return String.format(Locale.US, STATIC_MAP_URL, String.valueOf(latitude), String.valueOf(longitude), width, height);
    }

    /**
     * The address lines joined by ", "; "" for no address.
     */
    public static String addressToString(Address address) {
        if (address == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is skipped and
        // "" comes back; blank lines are left out.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (StringUtils.isNotBlank(line)) {
                lines.add(line);
            }
        }
        return StringUtils.join(lines, ", ");
    }

    /**
     * Null when the location is unknown or the geocoder finds no address.
     */
    public static Address getAddressByLocation(Location location) {
        if (location == null) {
            return null;
        }
        return getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    public static Address getAddressByLocation(double latitude, double longitude) {
        try {
            // At most one result is asked for, and only the first is used.
            List<Address> addresses = getGeocoder().getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Timber.e(e, "Can't get address for %f,%f", latitude, longitude);
        }
        return null;
    }

    public static String getAddressStringByLocation(double latitude, double longitude) {
        return addressToString(getAddressByLocation(latitude, longitude));
    }

    /**
     * Up to maxResults addresses matching the text, never null.
     */
    public static List<Address> getAddressFromString(String text, int maxResults) throws IOException {
        List<Address> addresses = getGeocoder().getFromLocationName(text, maxResults);
        // IOException is left to the caller; a null list from the geocoder becomes an empty one.
        return addresses != null ? addresses : new ArrayList<Address>();
    }

    /**
     * "latitude,longitude" of the first address matching the text; "" when none is found.
     */
    public static String getLocationStringByAddress(String text) {
        // Blank text never reaches the geocoder, which rejects a null name.
        if (StringUtils.isBlank(text)) {
            return "";
        }
        try {
            List<Address> addresses = getAddressFromString(text, 1);
            if (!addresses.isEmpty() && addresses.get(0).hasLatitude() && addresses.get(0).hasLongitude()) {
                // Double concatenation writes a dot decimal, giving the "latitude,longitude" form
                // that parseLocation reads back.
                return addresses.get(0).getLatitude() + "," + addresses.get(0).getLongitude();
            }
        } catch (IOException | IllegalArgumentException e) {
            Timber.e(e, "Can't get location for %s", text);
        }
        return "";
    }

    private static Geocoder getGeocoder() {
        // Built per call with the current default locale, so a language change applies to the next
        // lookup.
        return new Geocoder(NorranexApplication.getContext(), Locale.getDefault());
    }
}
