package com.solrafen.norranex.service.geotracking;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** A trip's tracking from the start: the tracking button opens a session and each location is stored. */
@RunWith(RobolectricTestRunner.class)
public class TrackingPageTest {

    @Test
    public void theTrackingButtonOpensASessionAndStoresEachLocation() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        try (AppHost host = new AppHost().startServer(config("tracking-page.json"), data)) {
            host.bindable(TrackingService.class);
            TabBottomAppActivity main = start(host);
            View decor = main.getWindow().getDecorView();
            until(host, () -> text(decor, "Start trip") != null, 10000);
            View button = text(decor, "Start trip");
            assertNotNull("no tracking button:\n" + Screen.describe(main), button);
            int listening = shadowOf(locations).getLocationUpdateListeners().size();
            button.performClick();
            until(host, () -> text(decor, "Stop trip") != null, 20000);
            assertNotNull("tracking not started:\n" + Screen.describe(main), text(decor, "Stop trip"));
            String rows = new String(Files.readAllBytes(data.resolve("datasource-1.json")), StandardCharsets.UTF_8);
            assertTrue(rows, rows.contains("sessionId"));

            // The tracking service asks the host's location service for updates.
            until(host, () -> shadowOf(locations).getLocationUpdateListeners().size() > listening, 10000);
            for (int i = 0; i < 5; i++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(52.50 + i * 0.01);
                fix.setLongitude(13.40);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locations).simulateLocation(fix);
                // One fix a second, the button's collection time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                host.step();
            }
            until(host, () -> stored(app) == 5, 5000);
            assertEquals(5, stored(app));
        }
    }

    private static int stored(Application app) {
        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(app);
        try {
            return helper.getCollectedLocationsForTable("trip-points").size();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }

    private static View text(View decor, String text) {
        return Screen.find(decor, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }
}
