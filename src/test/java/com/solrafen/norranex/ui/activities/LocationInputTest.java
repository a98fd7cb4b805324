/*
 * Runs a location input from tap to filled value. An address is handed to DeviceGeocoder, the app
 * starts against location-input.json, the device is placed near the point, and tapping in-site
 * opens LocationInActivity. The test projects the chosen coordinates to screen pixels through the
 * map, taps there with synthetic touch events, confirms with the done menu item, and waits for the
 * main activity to be current again with a non-empty value. That value must carry the coordinates,
 * the two address lines joined with a comma, and a path to an existing file.
 */
package com.solrafen.norranex.ui.activities;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Address;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.DeviceGeocoder;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.view.NearbyTabTest;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.values.SLocationValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** A location input from the start: a point picked on the map comes back to the form with its address. */
@RunWith(RobolectricTestRunner.class)
public class LocationInputTest {

    @Test
    public void aPointPickedOnTheMapFillsTheInputWithItsCoordinatesAndAddress() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "5 Harbour Road");
        address.setAddressLine(1, "Springfield");
        address.setLatitude(52.5101);
        address.setLongitude(13.4201);
        // The address is given before the host starts, so it is in place whenever the app looks up
        // the picked point.
        DeviceGeocoder.know(address);
        try (AppHost host = new AppHost().startServer(config("location-input.json"), Files.createTempDirectory("server-data"))) {
            TabBottomAppActivity main = start(host);
            NearbyTabTest.at(host, 52.50, 13.40);
            control(main, "in-site").performClick();
            // runUntil is given the activity class and a time limit; a null result means the
            // picker never came up, and the message names the current activity.
            LocationInActivity picker = host.runUntil(LocationInActivity.class, 10000);
            assertNotNull("no map to pick from; now at " + host.current(), picker);
            // The map becomes available some time after the activity opens, and the projection
            // below needs it.
            until(host, () -> picker.getGoogleMap() != null, 10000);

            LatLng picked = new LatLng(52.51, 13.42);
            MapView mapView = Screen.find(picker.getWindow().getDecorView(), MapView.class);
            // Going through the map's own projection puts the tap on the pixel where the picked
            // point is drawn, so the value can be checked within a tolerance of 0.001.
            Point point = picker.getGoogleMap().getProjection().toScreenLocation(picked);
            tap(mapView, point);
            shadowOf(picker).clickMenuItem(R.id.menu_done);
            until(host, () -> host.current() == main && !((SLocationInputView) control(main, "in-site")).isEmpty(), 10000);

            SLocationValue value = ((SLocationInputView) control(main, "in-site")).getValue();
            assertEquals(52.51, value.getLatitude(), 0.001);
            assertEquals(13.42, value.getLongitude(), 0.001);
            assertEquals("5 Harbour Road, Springfield", value.getDescription());
            // The path is a URI string, and the file it points to must exist.
            assertTrue(value.getPath(), new File(Uri.parse(value.getPath()).getPath()).isFile());
        }
    }

    /** A finger's tap on the point. */
    private static void tap(View view, Point point) {
        // Down and up at the same pixel, 50 ms apart and sharing one down time, form a single tap
        // gesture rather than a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }
}
