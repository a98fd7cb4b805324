/*
 * Tests trip tracking end to end against a server whose data files sit in a per-test temporary
 * directory: datasource-1.json holds the session rows and dynamodb-trip-points.json holds the
 * uploaded points. startTrip starts the app, taps the tracking button and feeds five location
 * fixes, which stored counts in the device's table. The tests then fire the upload alarm, stop the
 * trip, or seed both files and read the route drawn on the map. session, uploaded and read parse
 * the server files and give empty results while a file does not exist yet.
 */
package com.solrafen.norranex.service.geotracking;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.advanced.map.GeotrackingMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A trip's tracking from the start (tracking-page.json): the tracking button opens a session and each location
 * is stored, the repeating alarm uploads the points to the tracking table, the stop button ends the trip, and
 * the routes map draws a session's points.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingPageTest {

    private Application app;
    private LocationManager locations;
    /**
     * Recreated for every test by device, so no test sees another test's server files.
     */
    private Path data;

    @Before
    public void device() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the app starts, so the tracking service may ask
        // for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        data = Files.createTempDirectory("server-data");
    }

    @Test
    public void theTrackingButtonOpensASessionAndStoresEachLocation() throws Exception {
        try (AppHost host = host()) {
            startTrip(host);
            // The server's session row must have received a sessionId; the file's contents serve
            // as the failure message.
            assertTrue(read("datasource-1.json"), session().has("sessionId"));
            assertEquals(5, stored());
        }
    }

    @Test
    public void theRepeatingAlarmUploadsTheStoredLocationsToTheTrackingTable() throws Exception {
        try (AppHost host = host()) {
            startTrip(host);
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            ShadowAlarmManager.ScheduledAlarm upload = shadowOf(alarms).peekNextScheduledAlarm();
            assertNotNull("no upload alarm", upload);
            // The button's synch time, 60 seconds.
            assertEquals(60000, upload.getIntervalMs());
            // Firing runs the alarm's operation once; the wait then needs all five points on the
            // server and none left on the device.
            shadowOf(alarms).fireAlarm(upload);
            until(host, () -> uploaded().size() == 5 && stored() == 0, 20000);
            assertTrip(uploaded());
            assertEquals(0, stored());
        }
    }

    @Test
    public void theStopButtonEndsTheTripSendsItsPointsAndClosesTheSession() throws Exception {
        try (AppHost host = host()) {
            TabBottomAppActivity main = startTrip(host);
            View decor = main.getWindow().getDecorView();
            // Counted before the stop, so fewer listeners afterwards shows the service stopped
            // listening.
            int listening = shadowOf(locations).getLocationUpdateListeners().size();
            text(decor, "End trip").performClick();
            // Waits for both the label going back to Start trip and the session row's active field
            // reading False, because the server update may come after the screen changes.
            until(host, () -> text(decor, "Start trip") != null && "False".equals(value(session(), "active")), 20000);
            assertNotNull("tracking not stopped:\n" + Screen.describe(main), text(decor, "Start trip"));
            assertEquals(read("datasource-1.json"), "False", value(session(), "active"));
            assertFalse(value(session(), "stopTime").isEmpty());
            assertTrip(uploaded());
            assertTrue(shadowOf(locations).getLocationUpdateListeners().size() < listening);
        }
    }

    @Test
    public void theRoutesMapDrawsTheSessionsPointsReadBackFromTheTrackingTable() throws Exception {
        // Seeds the session row for trip-1 before the app starts, together with the point file
        // below.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":2,\"owners\":{},\"rows\":[{\"norranex_primary_key\":\"1\","
                + "\"sessionId\":\"trip-1\",\"place\":\"52.54,13.40\",\"active\":\"False\",\"norranex_is_deleted\":\"False\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The table holds the trip's five points (stored out of order) and a point of another session.
        StringBuilder points = new StringBuilder("{\"other\":" + point("trip-2", 0, 48.14));
        // Keys come in the order 3, 0, 4, 1, 2, so point 3 (time 4000) is stored before point 0
        // (time 1000); the map must order them by time and must leave out the trip-2 point at
        // latitude 48.14.
        for (int i : new int[]{3, 0, 4, 1, 2}) {
            points.append(",\"").append(i).append("\":").append(point("trip-1", i, 52.50 + i * 0.01));
        }
        Files.write(data.resolve("dynamodb-trip-points.json"), points.append("}").toString().getBytes(StandardCharsets.UTF_8));
        try (AppHost host = host()) {
            TabBottomAppActivity main = start(host);
            tapTab(host, main, "Routes");
            View decor = main.getWindow().getDecorView();
            until(host, () -> route(decor) != null, 15000);
            assertNotNull("no route on the map:\n" + Screen.describe(main), route(decor));
            List<LatLng> route = route(decor).getPoints();
            assertEquals(route.toString(), 5, route.size());
            for (int i = 0; i < 5; i++) {
                // Point i is expected at latitude 52.50 + i * 0.01, so the fourth is at 52.53,
                // with longitude 13.40 for all.
                assertEquals(new LatLng(52.50 + i * 0.01, 13.40), route.get(i));
            }
        }
    }

    private AppHost host() throws IOException {
        AppHost host = new AppHost().startServer(config("tracking-page.json"), data);
        // Done before any start, so a bind the app issues can reach the service.
        host.bindable(TrackingService.class);
        return host;
    }

    /**
     * Starts the app, taps the tracking button and gives the host's location service five fixes, a second
     * apart (the button's collection time), going north from 52.50,13.40; they are stored on the device.
     */
    private TabBottomAppActivity startTrip(AppHost host) {
        TabBottomAppActivity main = start(host);
        View decor = main.getWindow().getDecorView();
        until(host, () -> text(decor, "Start trip") != null, 10000);
        View button = text(decor, "Start trip");
        assertNotNull("no tracking button:\n" + Screen.describe(main), button);
        // Counted before the click, so a larger count later proves the service asked for updates.
        int listening = shadowOf(locations).getLocationUpdateListeners().size();
        button.performClick();
        until(host, () -> text(decor, "Stop trip") != null, 20000);
        assertNotNull("tracking not started:\n" + Screen.describe(main), text(decor, "Stop trip"));

        // The tracking service asks the host's location service for updates.
        until(host, () -> shadowOf(locations).getLocationUpdateListeners().size() > listening, 10000);
        long start = System.currentTimeMillis();
        // Fix i lies 0.01 degrees north of fix i - 1 and 1000 ms after it, so fix 4 is at
        // 52.54,13.40.
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.50 + i * 0.01);
            fix.setLongitude(13.40);
            fix.setTime(start + i * 1000);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // Moving the main looper's clock on by 1100 ms, past the one-second collection time,
            // lets each fix be taken as a reading of its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            host.step();
        }
        until(host, () -> stored() == 5, 5000);
        assertEquals(5, stored());
        return main;
    }

    /** The five points of the trip in the tracking table, in the session of the server's session row. */
    private void assertTrip(List<JsonObject> points) {
        // Expects the points sorted by time, as uploaded returns them, so index i is fix i.
        assertEquals(points.toString(), 5, points.size());
        for (int i = 0; i < 5; i++) {
            JsonObject point = points.get(i);
            // Attribute values are wrapped by type, S for strings and N for numbers, the same form
            // point writes.
            assertEquals(value(session(), "sessionId"), point.getAsJsonObject("sessionId").get("S").getAsString());
            assertEquals(52.50 + i * 0.01, point.getAsJsonObject("latitude").get("N").getAsDouble(), 1e-9);
            assertEquals(13.40, point.getAsJsonObject("longitude").get("N").getAsDouble(), 1e-9);
        }
    }

    private int stored() {
        // A new helper on each call, closed in finally; the SQLException is rethrown unchecked so
        // stored can be used inside the wait lambdas.
        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(app);
        try {
            return helper.getCollectedLocationsForTable("trip-points").size();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }

    /** The items of the server's tracking table, by time. */
    private List<JsonObject> uploaded() {
        List<JsonObject> items = new ArrayList<>();
        String table = read("dynamodb-trip-points.json");
        if (!table.isEmpty()) {
            // Item keys are ignored; only each item's object is kept.
            for (java.util.Map.Entry<String, JsonElement> item : JsonParser.parseString(table).getAsJsonObject().entrySet()) {
                items.add(item.getValue().getAsJsonObject());
            }
        }
        // Sorted on the numeric time attribute, so the order of upload does not matter.
        items.sort(Comparator.comparingLong(item -> item.getAsJsonObject("time").get("N").getAsLong()));
        return items;
    }

    /** The server's session row. */
    private JsonObject session() {
        String rows = read("datasource-1.json");
        // Only the first row is read; an absent file gives an empty object, whose fields value
        // reports as the empty string.
        return rows.isEmpty() ? new JsonObject()
                : JsonParser.parseString(rows).getAsJsonObject().getAsJsonArray("rows").get(0).getAsJsonObject();
    }

    private static String value(JsonObject row, String field) {
        return row.has(field) ? row.get(field).getAsString() : "";
    }

    private static String point(String sessionId, int second, double latitude) {
        // The time is 1000 ms plus one second per index, so second 3 gives 4000.
        return "{\"sessionId\":{\"S\":\"" + sessionId + "\"},\"time\":{\"N\":\"" + (1000 + second * 1000)
                + "\"},\"latitude\":{\"N\":\"" + latitude + "\"},\"longitude\":{\"N\":\"13.4\"}}";
    }

    private static Polyline route(View decor) {
        GeotrackingMapView view = Screen.find(decor, GeotrackingMapView.class);
        GoogleMap map = view == null ? null : view.getGoogleMap();
        // Null until the map view exists, its map is ready and at least one polyline is drawn;
        // only the first polyline is returned.
        return map == null || map.getPolylines().isEmpty() ? null : map.getPolylines().get(0);
    }

    private String read(String name) {
        try {
            Path file = data.resolve(name);
            // An absent file reads as the empty string, which session and uploaded take as no data
            // yet.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static View text(View decor, String text) {
        // Matches the whole label exactly and only on shown views, so a hidden button with the
        // same text is ignored.
        return Screen.find(decor, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }
}
