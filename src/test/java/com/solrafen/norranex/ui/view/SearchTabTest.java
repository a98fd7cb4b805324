/*
 * Starts a server on search-tabs.json with a data directory, types words into the shown search
 * field, presses search and reads the titles of the visible result rows. places() builds the
 * server's places.json from NearbyTabTest.PLACES with a list of site pages added, covering both
 * the business search and the site search.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;

/** Search tabs from the start: a business search lists the matching places nearest first, a site search that site's matching pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

    @Test
    public void aBusinessSearchListsTheMatchingPlacesNearestFirst() throws Exception {
        try (AppHost host = new AppHost().startServer(config("search-tabs.json"), places())) {
            TabBottomAppActivity main = start(host);
            NearbyTabTest.at(host, 52.50, 13.40);
            search(host, main, "coffee");
            until(host, () -> results(main).size() == 2, 10000);
            assertEquals("[Corner Cafe (556\u00a0m), Harbour Roasters (11\u00a0km)]", results(main).toString());
        }
    }

    @Test
    public void aSiteSearchListsThatSitesPagesHoldingTheWords() throws Exception {
        try (AppHost host = new AppHost().startServer(config("search-tabs.json"), places())) {
            TabBottomAppActivity main = start(host);
            tapTab(host, main, "Help");
            search(host, main, "invoice");
            until(host, () -> !results(main).isEmpty(), 10000);
            // Parts lacks the word, and Another invoice sits on a different site, so only Invoices
            // matches.
            assertEquals("[Invoices]", results(main).toString());
        }
    }

    private static Path places() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        String pages = ",\"pages\":["
                + "{\"url\":\"http://work-orders.example/invoices\",\"title\":\"Invoices\",\"content\":\"Each invoice from a work order\"},"
                + "{\"url\":\"http://work-orders.example/parts\",\"title\":\"Parts\",\"content\":\"Parts on a work order\"},"
                + "{\"url\":\"http://elsewhere.example/invoice\",\"title\":\"Another invoice\",\"content\":\"Not this site\"}]}";
        String places = NearbyTabTest.PLACES;
        // Drops PLACES' last character, which must be its closing brace, and appends a pages array
        // before closing the object again.
        Files.write(data.resolve("places.json"), (places.substring(0, places.length() - 1) + pages).getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static void search(AppHost host, TabBottomAppActivity main, String words) {
        View decor = main.getWindow().getDecorView();
        until(host, () -> NearbyTabTest.shownId(decor, R.id.txt_search) != null, 10000);
        ((EditText) NearbyTabTest.shownId(decor, R.id.txt_search)).setText(words);
        NearbyTabTest.shownId(decor, R.id.btn_search).performClick();
        host.step();
    }

    private static List<String> results(TabBottomAppActivity main) {
        List<String> titles = new ArrayList<>();
        // Rows are read from the shown list only; with no list the result is empty, and only rows
        // that are laid out count.
        ListView list = (ListView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == android.R.id.list && v.isShown());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.nearby_item_title)).getText().toString());
        }
        return titles;
    }
}
