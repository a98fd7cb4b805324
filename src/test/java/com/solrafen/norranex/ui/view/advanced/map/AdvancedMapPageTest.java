/*
 * Starts the app on a config whose map tab shows a data source's rows, seeded by sites() with two
 * rows whose place strings match NORTH and SOUTH. map() reaches the GoogleMap inside the
 * AdvancedMapView and marker() searches its markers by exact position; the tests poll marker()
 * until the rows have been placed. The first test checks the camera framing and a marker tap's
 * info text; the second switches to the list view and back to the map.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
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

/** The map tab of an app, from the start: its data source's rows as markers, a tap on one shows its info. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedMapPageTest {

    /**
     * NORTH and SOUTH must equal the "place" values written in sites(), since marker() compares
     * positions with equals.
     */
    private static final LatLng NORTH = new LatLng(52.52, 13.40);
    private static final LatLng SOUTH = new LatLng(48.14, 11.58);

    @Test
    public void theMapShowsTheRowsAsMarkersInViewAndATapOnOneShowsItsInfo() throws Exception {
        Path data = sites();
        try (AppHost host = new AppHost().startServer(config("map-page.json"), data)) {
            // Launches and waits for the main activity directly instead of through start(),
            // allowing up to 30 seconds.
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull(main);
            View decor = main.getWindow().getDecorView();
            // Both markers must exist before the camera and tap checks; map() may still return
            // null while this polls.
            until(host, () -> marker(decor, NORTH) != null && marker(decor, SOUTH) != null, 15000);
            MapView mapView = Screen.find(decor, MapView.class);
            assertNotNull("no marker of the rows:\n" + Screen.describe(main), marker(decor, SOUTH));

            // The camera takes in every marker.
            for (LatLng place : new LatLng[]{NORTH, SOUTH}) {
                // Projects each marker position to screen pixels; a point inside the map view's
                // bounds means the camera shows it.
                Point p = map(decor).getProjection().toScreenLocation(place);
                assertTrue(place + " at " + p, p.x >= 0 && p.y >= 0 && p.x <= mapView.getWidth() && p.y <= mapView.getHeight());
            }

            // Taps where the north marker is drawn; tap() shifts the touch upward onto the
            // marker's image.
            tap(mapView, map(decor).getProjection().toScreenLocation(NORTH));
            host.step();
            until(host, () -> shownText(decor, "North depot") != null, 5000);
            assertNotNull("no info of the tapped marker:\n" + Screen.describe(main), shownText(decor, "North depot"));
            // Only the tapped marker's info is shown, not the other one's.
            assertTrue(shownText(decor, "South yard") == null);
        }
    }

    @Test
    public void theMapsListShowsTheRowsAndBackShowsTheMap() throws Exception {
        Path data = sites();
        try (AppHost host = new AppHost().startServer(config("map-page.json"), data)) {
            TabBottomAppActivity main = start(host);
            View decor = main.getWindow().getDecorView();
            until(host, () -> marker(decor, SOUTH) != null, 15000);
            // The list button swaps the map for a list of the same rows.
            decor.findViewById(com.norranex.work_order_invoice.R.id.list_button).performClick();
            host.step();
            until(host, () -> shownText(decor, "North depot") != null && shownText(decor, "South yard") != null, 10000);
            assertNotNull("no rows in the list:\n" + Screen.describe(main), shownText(decor, "South yard"));
            assertNotNull(shownText(decor, "North depot"));

            // Back from the list must return to a shown map with the list's rows gone.
            main.onBackPressed();
            until(host, () -> Screen.find(decor, v -> v instanceof AdvancedMapView && v.isShown()) != null, 10000);
            assertNotNull("no map after going back:\n" + Screen.describe(main),
                    Screen.find(decor, v -> v instanceof AdvancedMapView && v.isShown()));
            assertTrue(shownText(decor, "South yard") == null);
        }
    }

    /** The server's data folder with the two sites as the data source's rows. */
    private static Path sites() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // nextKey 3 is one past the two seeded keys; each place is "latitude,longitude", the same
        // values as NORTH and SOUTH.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + "{\"norranex_primary_key\":\"1\",\"name\":\"North depot\",\"place\":\"52.52,13.40\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"name\":\"South yard\",\"place\":\"48.14,11.58\",\"norranex_is_deleted\":\"False\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static GoogleMap map(View decor) {
        AdvancedMapView view = Screen.find(decor, AdvancedMapView.class);
        // Null while no map view is found, which marker() passes on as no marker.
        return view == null ? null : view.getGoogleMap();
    }

    private static Marker marker(View decor, LatLng place) {
        GoogleMap map = map(decor);
        if (map != null) {
            for (Marker marker : map.getMarkers()) {
                // LatLng.equals compares the coordinates exactly, so a marker at any other
                // position is not matched.
                if (marker.getPosition().equals(place)) {
                    return marker;
                }
            }
        }
        return null;
    }

    /** A finger's tap just above the point, where the marker's image stands. */
    static void tap(View view, Point point) {
        long now = SystemClock.uptimeMillis();
        // Moves the touch 10 density-independent pixels up: at density 2, a marker at y 500 is
        // tapped at y 480.
        float y = point.y - 10 * view.getResources().getDisplayMetrics().density;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, y, 0));
        // DOWN and UP share one down time, with UP 50 ms later, so the pair reads as one short
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, y, 0));
    }

    static View shownText(View decor, String text) {
        // Compares the whole text exactly and only among shown views, so hidden views or partial
        // matches do not count.
        return Screen.find(decor, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }
}
