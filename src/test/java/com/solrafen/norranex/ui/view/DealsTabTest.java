/*
 * Serves two deals, one already read by user 7, and checks that the Deals tab lists them newest
 * first with an unread dot only on the unread one. Opening that deal shows its text and must write
 * the read mark back into the server's deals.json. The test polls that file with whitespace
 * removed.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The Deals tab from the start: the server's deals listed newest first with unread marks; opening one marks it read. */
@RunWith(RobolectricTestRunner.class)
public class DealsTabTest {

    @Test
    public void theDealsTabListsTheServersDealsAndOpeningAnUnreadOneMarksItRead() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // d1 is marked read by user 7 and d2 is not; the tab is expected to list them in reverse
        // of this order.
        Files.write(data.resolve("deals.json"), ("{\"deals\":["
                + "{\"id\":\"d1\",\"name\":\"Spring\",\"notificationText\":\"Spring sale: ten percent off\"},"
                + "{\"id\":\"d2\",\"name\":\"Tools\",\"notificationText\":\"New tools in stock\"}],"
                + "\"read\":{\"d1\":[\"7\"]}}").getBytes(StandardCharsets.UTF_8));
        // The user signed in on an earlier run: the app keeps them in its preferences.
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        user.setUserType("user");
        // The id 7 must match the id in the read map for the marks to apply to this user.
        LoginUtils.storeUserInfoToPreferences(PreferenceManager.getSharedPreferences("userInfo"), user, "");

        try (AppHost host = new AppHost().startServer(config("deals-tab.json"), data)) {
            TabBottomAppActivity main = start(host);
            // Polls until both rows are laid out, not only until the list exists.
            until(host, () -> main.findViewById(R.id.notification_list) != null
                    && ((RecyclerView) main.findViewById(R.id.notification_list)).getChildCount() == 2, 10000);
            RecyclerView list = main.findViewById(R.id.notification_list);
            assertNotNull(Screen.describe(main), list);
            assertEquals(Screen.describe(main), 2, list.getChildCount());

            View newest = list.getChildAt(0);
            View older = list.getChildAt(1);
            assertEquals("New tools in stock", ((TextView) newest.findViewById(R.id.notification_item_title)).getText().toString());
            assertEquals("Spring sale: ten percent off", ((TextView) older.findViewById(R.id.notification_item_title)).getText().toString());
            // The unread deal's dot is visible; the read one is expected to be INVISIBLE, not
            // GONE.
            assertEquals(View.VISIBLE, newest.findViewById(R.id.notification_item_dot).getVisibility());
            assertEquals(View.INVISIBLE, older.findViewById(R.id.notification_item_dot).getVisibility());

            newest.performClick();
            host.step();
            until(host, () -> shownText(main) != null, 10000);
            assertEquals("New tools in stock", shownText(main));
            Path deals = data.resolve("deals.json");
            // The server updates the file after the app reports the read; removing whitespace
            // keeps the check independent of the JSON's formatting.
            until(host, () -> read(deals).contains("\"d2\":[\"7\"]"), 10000);
            assertTrue(read(deals), read(deals).contains("\"d2\":[\"7\"]"));
        }
    }

    private static String shownText(TabBottomAppActivity main) {
        View text = Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.txt_notification_text && v.isShown());
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("\\s", "");
        } catch (java.io.IOException e) {
            // Unchecked so read can be called inside the wait lambda.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
