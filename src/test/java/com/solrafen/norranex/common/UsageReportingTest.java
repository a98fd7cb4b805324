/*
 * Opens settings from the main toolbar, then repeatedly opens the login form from the settings
 * list and goes back; each round is recorded as one user action. The server writes every batch it
 * receives to user-actions.json in a temporary data directory, which posts reads, while stored
 * counts the rows in the app's local actions table. Ten rounds make one batch. The second test
 * removes the active network so that the batch stays in the table, then restores it so the next
 * batch carries both.
 */
package com.solrafen.norranex.common;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.orm.UserActionsTableHelper;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.ui.activities.settings.UserInfoPreference;
import com.solrafen.norranex.ui.fragments.CustomLoginSignupFormFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** What the user does is reported to the server in batches of ten; batches made offline go with the next one. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportingTest {

    @Test
    public void actionsTakenInTheAppReachTheServer() throws Exception {
        // A fresh directory for each test means no posts from earlier runs are counted.
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("usage-reporting.json"), data)) {
            SettingsActivity settings = openSettings(host);
            for (int i = 0; i < 10; i++) {
                openLoginForm(host, settings);
            }
            until(host, () -> posts(data).size() > 0, 10000);
            // Ten rounds give exactly one post; a second post would mean the actions were split
            // across batches.
            assertEquals(1, posts(data).size());
            JsonObject post = posts(data).get(0).getAsJsonObject();
            // Actions arrive as one comma-joined string, and each action is pipe-separated into a
            // name, a timestamp, a controlType and a controlName, which the regex checks field by
            // field.
            String[] actions = post.get("actions").getAsString().split(",");
            assertEquals(10, actions.length);
            assertTrue(actions[0], actions[0].matches("Custom login from settings\\|\\d{4}-\\d\\d-\\d\\dT[^|]+\\|controlType:[^|]*\\|controlName:Sign in"));
            assertEquals("work-order-invoice", post.get("appId").getAsString());
        }
    }

    @Test
    public void actionsTakenOfflineAreSentWithTheNextBatch() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("usage-reporting.json"), data)) {
            SettingsActivity settings = openSettings(host);
            ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The original network info is kept so that it can be put back after the offline
            // rounds.
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            // A null active network is how the shadow connectivity manager reports being offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            for (int i = 0; i < 10; i++) {
                openLoginForm(host, settings);
            }
            // The batch made offline must stay in the local table, ten rows, rather than be
            // dropped.
            until(host, () -> stored() == 10, 10000);
            assertEquals("the offline batch is not kept", 10, stored());

            shadowOf(connectivity).setActiveNetworkInfo(online);
            for (int i = 0; i < 10; i++) {
                openLoginForm(host, settings);
            }
            until(host, () -> posts(data).size() > 0, 10000);
            assertEquals(1, posts(data).size());
            // Twenty actions in one post means the ten kept offline went out together with the ten
            // new ones.
            assertEquals(20, posts(data).get(0).getAsJsonObject().get("actions").getAsString().split(",").length);
            // After a successful send the local table is emptied, so the same actions are not
            // posted again.
            until(host, () -> stored() == 0, 10000);
            assertEquals(0, stored());
        }
    }

    private static SettingsActivity openSettings(AppHost host) {
        TabBottomAppActivity main = start(host);
        // The toolbar is found by class, and its settings menu action is run by id, as a tap on it
        // would.
        Toolbar toolbar = Screen.find(main.getWindow().getDecorView(), Toolbar.class);
        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        host.step();
        assertTrue("settings not opened; now at " + host.current(), host.current() instanceof SettingsActivity);
        return (SettingsActivity) host.current();
    }

    /** Taps the settings' Login item, which opens the app's login form, and goes back. */
    private static void openLoginForm(AppHost host, SettingsActivity settings) {
        // Waits until the list is shown and holds the Login row, because the list builds after the
        // activity opens and again after each return from the form.
        until(host, () -> userInfoRow(settings) >= 0, 10000);
        ListView list = Screen.find(settings.getWindow().getDecorView(), ListView.class);
        int row = userInfoRow(settings);
        assertTrue("no Login item:\n" + Screen.describe(settings), row >= 0);
        // performItemClick is given a freshly built row view, with the position also passed as the
        // item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        until(host, () -> loginForm(settings), 10000);
        assertTrue("the login form did not open:\n" + Screen.describe(settings), loginForm(settings));
        // Going back restores the settings list, which the next round needs to find the row again.
        settings.onBackPressed();
        host.step();
    }

    private static int userInfoRow(SettingsActivity settings) {
        ListView list = Screen.find(settings.getWindow().getDecorView(), ListView.class);
        // A missing or hidden list ends the loop at once, so the method returns -1 instead of
        // throwing.
        for (int i = 0; list != null && list.isShown() && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof UserInfoPreference) {
                return i;
            }
        }
        return -1;
    }

    private static boolean loginForm(SettingsActivity settings) {
        // Checking isResumed ensures the form is actually showing, not only added under the tag.
        android.app.Fragment shown = settings.getFragmentManager().findFragmentByTag("settingsFragment");
        return shown instanceof CustomLoginSignupFormFragment && shown.isResumed();
    }

    private static JsonArray posts(Path data) {
        try {
            Path file = data.resolve("user-actions.json");
            // An absent file means the server has received nothing yet, reported as an empty
            // array.
            return Files.exists(file)
                    ? JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("posts")
                    : new JsonArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int stored() {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(NorranexApplication.getInstance());
        try {
            // The helper is closed in finally, so each poll releases it even when the query fails.
            return helper.selectAll().size();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }
}
