/*
 * Runs the app end to end under Robolectric against a local server. Each test starts the main
 * screen, opens Settings from the toolbar menu and reaches the location screen by tapping the
 * preference row of a given class. The first test compares business-search distances before and
 * after choosing miles and a saved address. The second counts the location manager's update
 * listeners before the location screen opens, while it shows and after it saves. The helpers keep
 * no state; search empties the result list before each search, so results sees only the new rows.
 */
package com.solrafen.norranex.ui.activities.settings;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.DeviceGeocoder;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.NearbyTabTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The location settings from the start: a saved address in place of the current location, and miles in
 * place of kilometres, change the distances a business search shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

    @Test
    public void aSavedAddressAndMilesChangeTheDistancesShown() throws Exception {
        // The geocoder is given this address before the app starts, so the location screen's
        // search for harbour can find it. Its point lies 0.001 degrees south of Harbour Roasters
        // and 0.094 degrees north of Corner Cafe, which is what turns the distances around later.
        Address harbour = new Address(Locale.US);
        harbour.setAddressLine(0, "7 Harbour Quay");
        harbour.setLatitude(52.599);
        harbour.setLongitude(13.40);
        DeviceGeocoder.know(harbour);
        Path data = Files.createTempDirectory("server-data");
        // The server gets the shared places fixture, so a coffee search returns its two coffee
        // places.
        Files.write(data.resolve("places.json"), NearbyTabTest.PLACES.getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("search-tabs.json"), data)) {
            TabBottomAppActivity main = start(host);
            // The device fix is at 52.50, 13.40. Corner Cafe is 0.005 degrees of latitude north,
            // about 556 m, and Harbour Roasters is 0.1 degrees north, about 11 km, as the next
            // assertion expects.
            NearbyTabTest.at(host, 52.50, 13.40);
            search(host, main);
            // Each title puts a non-breaking space between the number and its unit.
            assertEquals("[Corner Cafe (556\u00a0m), Harbour Roasters (11\u00a0km)]", results(main).toString());

            SettingsActivity settings = openSettings(host, main);
            ListView preferences = Screen.find(settings.getWindow().getDecorView(), ListView.class);
            // Tapping the distance unit row opens a list dialog of units, which is then the latest
            // dialog.
            tapRow(host, preferences, DistanceUnitPreference.class);
            ListView units = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The item is chosen by its label, not by its position. The loop goes on after a
            // match, so every row labelled Miles/Yards is clicked.
            for (int i = 0; i < units.getCount(); i++) {
                if ("Miles/Yards".equals(units.getItemAtPosition(i).toString())) {
                    units.performItemClick(units.getAdapter().getView(i, null, units), i, i);
                }
            }
            host.step();

            tapRow(host, preferences, LocationPreference.class);
            // The location screen opens on top of Settings; if it does not, the message names
            // whichever screen is current.
            Activity location = host.runUntil(LocationSettingsActivity.class, 10000);
            assertNotNull("no location settings; now at " + host.current(), location);
            View page = location.getWindow().getDecorView();
            ((CheckBox) NearbyTabTest.shownId(page, R.id.checkBox)).setChecked(false);
            host.step();
            // Unchecking the check box opens the address search dialog, so that dialog is the
            // latest one.
            AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText words = search.findViewById(R.id.editText);
            words.setText("harbour");
            // The editor's search action starts the lookup without a keyboard. Results fill the
            // dialog's list later, hence the wait for its first child.
            words.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView found = search.findViewById(R.id.listView);
            until(host, () -> found.getChildCount() > 0, 5000);
            // The first result is the geocoded harbour address given above.
            found.performItemClick(found.getChildAt(0), 0, 0);
            host.step();
            assertNotNull("the saved address is not listed:\n" + Screen.describe(location), NearbyTabTest.text(page, "7 Harbour Quay"));
            NearbyTabTest.shownId(page, R.id.save_location_button).performClick();
            // After saving, either the main screen or Settings may be current, so the wait accepts
            // both. Finishing Settings then leaves the main screen.
            until(host, () -> host.current() == main || host.current() == settings, 5000);
            settings.finish();
            until(host, () -> host.current() == main, 5000);

            search(host, main);
            // From 52.599, Harbour Roasters is 0.001 degrees away (about 111 m, 122 yd) and Corner
            // Cafe is 0.094 degrees away (about 10.5 km, 6.5 mi), so the order flips and the units
            // change. The expected text shows the second as 6 mi.
            assertEquals("[Harbour Roasters (122\u00a0yd), Corner Cafe (6\u00a0mi)]", results(main).toString());
        }
    }

    @Test
    public void savedWithNoAddressPickedTheScreenKeepsTheLocationAndStopsItsUpdates() throws Exception {
        // Location permissions are granted so that the location screen can register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        try (AppHost host = new AppHost().startServer(config("search-tabs.json"))) {
            TabBottomAppActivity main = start(host);
            // The fix is written straight into the app's preferences as the current location; the
            // latitude check at the end compares against it.
            AppPrefs prefs = NorranexApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.5);
            fix.setLongitude(13.4);
            prefs.setCurrentLocation(fix);

            SettingsActivity settings = openSettings(host, main);
            // The listener count is taken while Settings shows, before the location screen opens.
            // The checks below can then see the screen add a listener and drop it after saving.
            int updates = locationListeners();
            tapRow(host, Screen.find(settings.getWindow().getDecorView(), ListView.class), LocationPreference.class);
            Activity location = host.runUntil(LocationSettingsActivity.class, 10000);
            assertNotNull("no location settings; now at " + host.current(), location);
            until(host, () -> locationListeners() > updates, 5000);
            assertTrue("no location updates while the screen shows", locationListeners() > updates);
            View page = location.getWindow().getDecorView();
            ((CheckBox) NearbyTabTest.shownId(page, R.id.checkBox)).setChecked(false);
            host.step();
            // Cancelling the address search dialog means no address is picked before Save.
            ShadowDialog.getLatestDialog().cancel();
            host.step();
            NearbyTabTest.shownId(page, R.id.save_location_button).performClick();
            until(host, () -> host.current() == settings, 5000);

            // Nothing was picked, so the location stays; the closed screen asks for no more fixes.
            assertEquals(52.5, prefs.getCurrentLocation().getLatitude(), 1e-9);
            assertEquals(updates, locationListeners());
        }
    }

    /**
     * Reads how many update listeners Robolectric's location manager shadow has registered.
     */
    private static int locationListeners() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(manager).getLocationUpdateListeners().size();
    }

    /**
     * Opens Settings through the toolbar's settings menu item and fails unless a SettingsActivity
     * is then current. Callers keep the returned activity to wait for it or to finish it.
     */
    private static SettingsActivity openSettings(AppHost host, TabBottomAppActivity main) {
        Screen.find(main.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        host.step();
        assertTrue("settings not opened; now at " + host.current(), host.current() instanceof SettingsActivity);
        return (SettingsActivity) host.current();
    }

    /**
     * Clicks the first row whose item is an instance of the given preference class, then steps
     * once. The row view is built from the adapter because the row need not be laid out on screen.
     * Throws an AssertionError naming the class when no row matches.
     */
    private static void tapRow(AppHost host, ListView list, Class<?> preference) {
        for (int i = 0; i < list.getCount(); i++) {
            if (preference.isInstance(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.step();
                return;
            }
        }
        throw new AssertionError("no " + preference.getSimpleName() + " row");
    }

    /** Searches the Find tab for coffee and waits for the two places. */
    private static void search(AppHost host, TabBottomAppActivity main) {
        View decor = main.getWindow().getDecorView();
        // The Find tab's search box may not be shown right after start, so the helper waits up to
        // 10 s for it.
        until(host, () -> NearbyTabTest.shownId(decor, R.id.txt_search) != null, 10000);
        ListView list = (ListView) Screen.find(decor, v -> v.getId() == android.R.id.list && v.isShown());
        // Dropping the adapter empties the list, so the wait below for two titles cannot be met by
        // rows from an earlier search.
        list.setAdapter(null);
        ((EditText) NearbyTabTest.shownId(decor, R.id.txt_search)).setText("coffee");
        NearbyTabTest.shownId(decor, R.id.btn_search).performClick();
        until(host, () -> results(main).size() == 2, 10000);
    }

    /**
     * Returns the titles of the laid-out rows of the shown list, or an empty list when no list
     * shows, so it can serve as a polling condition.
     */
    private static List<String> results(TabBottomAppActivity main) {
        List<String> titles = new ArrayList<>();
        ListView list = (ListView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == android.R.id.list && v.isShown());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.nearby_item_title)).getText().toString());
        }
        return titles;
    }
}
