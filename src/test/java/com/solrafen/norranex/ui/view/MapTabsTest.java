/*
 * Runs the map tabs of the map-tabs config against a local server started by AppHost. The first
 * test uses an empty data directory, so its one pin can only come from a location in the config.
 * The second writes the server's places.json with businesses grouped by tab and expects only the
 * Suppliers tab's entries. Both read the result through pins, which finds the shown MapView in the
 * window and turns its titled markers into sorted "title @ lat,lng" strings, so each assertion
 * compares a whole list.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Map tabs from the start: one location of the config, and the businesses of the server. */
@RunWith(RobolectricTestRunner.class)
public class MapTabsTest {

    @Test
    public void aMapTabWithALocationShowsItsPin() throws Exception {
        // The data directory is new and empty, so the server has no businesses and the single
        // expected pin must come from the config.
        try (AppHost host = new AppHost().startServer(config("map-tabs.json"), Files.createTempDirectory("server-data"))) {
            TabBottomAppActivity main = start(host);
            View decor = main.getWindow().getDecorView();
            // Markers are added after the map is ready, so the test waits for exactly one before
            // comparing the text.
            until(host, () -> pins(decor).size() == 1, 10000);
            assertEquals("[North depot, 1 Dock Road @ 52.52,13.4]", pins(decor).toString());
        }
    }

    @Test
    public void aMapTabWithoutLocationsShowsTheBusinessesOfTheServer() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // Only the "tab-suppliers" list should reach the Suppliers tab; "Elsewhere" under
        // "tab-other" must not appear, which the wait for exactly two pins and the full-list
        // assertion both check.
        Files.write(data.resolve("places.json"), ("{\"businesses\":{\"tab-suppliers\":["
                + "{\"name\":\"Bolt & Nut\",\"description\":\"Fixings\",\"lat\":52.53,\"lng\":13.41,\"address\":\"4 Mill Lane\"},"
                + "{\"name\":\"Timber Yard\",\"lat\":52.49,\"lng\":13.38,\"address\":\"9 Wharf\"}],"
                + "\"tab-other\":[{\"name\":\"Elsewhere\",\"lat\":1,\"lng\":1}]}}").getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("map-tabs.json"), data)) {
            TabBottomAppActivity main = start(host);
            tapTab(host, main, "Suppliers");
            View decor = main.getWindow().getDecorView();
            until(host, () -> pins(decor).size() == 2, 10000);
            assertEquals("[Bolt & Nut @ 52.53,13.41, Timber Yard @ 52.49,13.38]", pins(decor).toString());
        }
    }

    /** The titled markers of the shown map (the current location's marker has none), in name order. */
    private static List<String> pins(View decor) {
        List<String> pins = new ArrayList<>();
        // Only a shown MapView counts, because other tabs can hold maps that are hidden; when none
        // is found the result is an empty list, which the wait treats as not ready yet.
        MapView view = (MapView) Screen.find(decor, v -> v instanceof MapView && v.isShown());
        GoogleMap map = view == null ? null : view.getGoogleMap();
        if (map != null) {
            for (Marker marker : map.getMarkers()) {
                if (marker.getTitle() != null) {
                    pins.add(marker.getTitle() + " @ " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
                }
            }
        }
        // Sorting makes the result independent of the order in which markers were added, so "Bolt
        // & Nut" always comes before "Timber Yard" in the expected string.
        java.util.Collections.sort(pins);
        return pins;
    }
}
