/*
 * Serves a two-item RSS feed from a temporary server directory and starts the app on the config
 * whose RSS tab uses it. It then checks the list rows and the item view reached by tapping the
 * first item. title reads a row's title label, and shown reads whichever view with a given id is
 * on screen.
 */
package com.solrafen.norranex.rssfeeds;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The RSS tab from the start: the items of the feed the config names, one opened in the item view. */
@RunWith(RobolectricTestRunner.class)
public class RssTabTest {

    @Test
    public void theRssTabListsTheFeedsItemsAndOpensOneWithoutALinkInItsItemView() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.createDirectories(data.resolve("feeds"));
        // Written under feeds/ in the data directory the server is started with; the first item
        // has no link, which is the case the click below exercises.
        Files.write(data.resolve("feeds/news.xml"), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Shop news</title><link>http://127.0.0.1:8080/</link><description>News</description>"
                + "<item><title>Opening hours</title><description>Open on Sundays from May.</description></item>"
                + "<item><title>New van</title><link>http://127.0.0.1:8080/news/van</link><description>Faster visits.</description></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("rss-tab.json"), data)) {
            TabBottomAppActivity main = start(host);
            // Counts laid-out child rows rather than adapter items, so the wait ends only once
            // both rows are drawn.
            until(host, () -> main.findViewById(R.id.rss_list) != null
                    && ((ListView) main.findViewById(R.id.rss_list)).getChildCount() == 2, 10000);
            ListView list = main.findViewById(R.id.rss_list);
            assertNotNull(Screen.describe(main), list);
            assertEquals(Screen.describe(main), 2, list.getChildCount());
            assertEquals("Opening hours", title(list.getChildAt(0)));
            assertEquals("New van", title(list.getChildAt(1)));

            // Clicks row 0 through the list, so the list's item listener runs as it would for a
            // tap.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            until(host, () -> shown(main, R.id.tv_title) != null, 10000);
            assertEquals("Opening hours", shown(main, R.id.tv_title));
            assertTrue(shown(main, R.id.tv_description), shown(main, R.id.tv_description).contains("Open on Sundays from May."));
        }
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.row_rss_title)).getText().toString();
    }

    private static String shown(TabBottomAppActivity main, int id) {
        // Matches on id and on visibility together, because views with the same id can exist off
        // screen; returns null until such a view shows.
        View view = Screen.find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
