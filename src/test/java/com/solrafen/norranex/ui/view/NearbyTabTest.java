/*
 * Drives the Nearby tab against a local server whose places and users files the test writes. A
 * device fix is fed in, the first category opens, the nearest place's details and reviews are
 * shown, and a review is added through its dialog. PLACES, at, shownId and text are public because
 * the other UI tests call them as well. signedIn runs before the host starts the app, and at waits
 * until the app listens for location before it sends a fix.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.LoginUtils;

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

/**
 * The Nearby tab from the start: a category lists the places nearest first, one opens with its
 * reviews, and a review added there appears in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTabTest {

    /**
     * The three places lie on the 13.40 meridian. The tea place sits at the test fix, 52.50, but
     * lacks the coffee keyword, so a Coffee category or a coffee search lists only the other two,
     * 0.005 and 0.1 degrees north. Only the nearer one has a website, and the details check waits
     * for that.
     */
    public static final String PLACES = "{\"categories\":{\"tab-nearby\":[{\"name\":\"Coffee\",\"icon\":\"\",\"query\":\"coffee\"}]},"
            + "\"places\":["
            + "{\"id\":\"far\",\"name\":\"Harbour Roasters\",\"keywords\":[\"coffee\"],\"lat\":52.60,\"lng\":13.40,\"address\":\"1 Quay\"},"
            + "{\"id\":\"near\",\"name\":\"Corner Cafe\",\"keywords\":[\"coffee\"],\"lat\":52.505,\"lng\":13.40,\"address\":\"2 Main St\",\"website\":\"http://cafe.example/\"},"
            + "{\"id\":\"tea\",\"name\":\"Tea House\",\"keywords\":[\"tea\"],\"lat\":52.50,\"lng\":13.40,\"address\":\"3 Main St\"}]}";

    @Test
    public void aCategoryListsThePlacesNearestFirstAndAReviewAddedToOneAppears() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("places.json"), PLACES.getBytes(StandardCharsets.UTF_8));
        // User 7 matches the id that signedIn stores, so the review added below shows under this
        // user's name.
        Files.write(data.resolve("users.json"), "{\"7\":{\"name\":\"Ann\",\"email\":\"ann@example.com\"}}".getBytes(StandardCharsets.UTF_8));
        signedIn();
        try (AppHost host = new AppHost().startServer(config("nearby-tab.json"), data)) {
            TabBottomAppActivity main = start(host);
            at(host, 52.50, 13.40);
            View decor = main.getWindow().getDecorView();
            // NearbyView is the category list; its first child is the fixture's only category,
            // Coffee.
            ListView categories = Screen.find(decor, NearbyView.class);
            until(host, () -> categories.getChildCount() > 0, 10000);
            categories.performItemClick(categories.getChildAt(0), 0, 0);
            host.step();

            // The wait is for both places; the assertion then checks the order, nearest first.
            until(host, () -> titles(decor).size() == 2, 10000);
            assertEquals("[Corner Cafe (556\u00a0m), Harbour Roasters (11\u00a0km)]", titles(decor).toString());

            // The first row is the nearest place, Corner Cafe. Its details show its street address
            // and a Website entry.
            ListView businesses = (ListView) Screen.find(decor, v -> v.getId() == R.id.nearby_list && v.isShown());
            businesses.performItemClick(businesses.getChildAt(0), 0, 0);
            host.step();
            until(host, () -> text(decor, "Website") != null, 10000);
            assertNotNull("no details of the place:\n" + Screen.describe(main), text(decor, "2 Main St"));
            // The Reviews entry switches the details to the review list and its add button.
            text(decor, "Reviews").performClick();
            host.step();

            until(host, () -> shownId(decor, R.id.btn_add_review) != null, 10000);
            shownId(decor, R.id.btn_add_review).performClick();
            host.step();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull("no review dialog", dialog);
            ((RatingBar) dialog.findViewById(R.id.review_rating)).setRating(4);
            ((EditText) dialog.findViewById(R.id.review_text)).setText("Good flat white");
            dialog.findViewById(R.id.review_add_button).performClick();
            // The review is sent off the main thread: the click returns with the dialog held until the answer.
            assertTrue(dialog.isShowing());
            assertFalse(dialog.findViewById(R.id.review_add_button).isEnabled());
            // Stepping lets the server's answer reach the app, which closes the dialog and reloads
            // the list.
            host.step();

            until(host, () -> reviewText(decor) != null, 10000);
            // The new review is the first row. A single review of 4 stars gives an average of 4.
            assertEquals("Good flat white", reviewText(decor));
            ListView reviews = (ListView) shownId(decor, R.id.review_list);
            assertEquals("Ann", ((TextView) reviews.getChildAt(0).findViewById(R.id.txt_response_item_user)).getText().toString());
            assertEquals(4f, ((RatingBar) shownId(decor, R.id.review_avg_rating)).getRating(), 0.01);
        }
    }

    /** The user signed in on an earlier run: the app keeps them in its preferences. */
    public static void signedIn() {
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        user.setName("Ann");
        user.setUserType("user");
        // The user goes through the app's own login helper into the userInfo preferences, so it is
        // stored in the form the app writes itself.
        LoginUtils.storeUserInfoToPreferences(PreferenceManager.getSharedPreferences("userInfo"), user, "");
    }

    /** The device's location service reports a fix there, once the app listens for one. */
    public static void at(AppHost host, double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation reaches only the listeners that are registered, so the fix is held back
        // until the app has registered one.
        until(host, () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 10000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both the wall clock time and the elapsed realtime are set to now rather than left at
        // zero.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        host.step();
    }

    private static List<String> titles(View decor) {
        List<String> titles = new ArrayList<>();
        // Only a shown nearby list counts; the result stays empty until its rows are laid out.
        ListView list = (ListView) Screen.find(decor, v -> v.getId() == R.id.nearby_list && v.isShown());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.nearby_item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns null until the shown review list has a row, so it can be polled.
     */
    private static String reviewText(View decor) {
        ListView reviews = (ListView) shownId(decor, R.id.review_list);
        return reviews == null || reviews.getChildCount() == 0 ? null
                : ((TextView) reviews.getChildAt(0).findViewById(R.id.txt_response_item_text)).getText().toString();
    }

    /**
     * Only shown views match, so a view with the same id on a hidden tab or page is passed over.
     * Returns null when nothing matches.
     */
    public static View shownId(View decor, int id) {
        return Screen.find(decor, v -> v.getId() == id && v.isShown());
    }

    /**
     * Matches a shown TextView whose whole text equals the given text; partial matches do not
     * count.
     */
    public static View text(View decor, String text) {
        return Screen.find(decor, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }
}
