/*
 * Starts the app against a local test server, waits for the tabbed main screen, and checks the
 * bottom bar, the first tab's form and a switch to the second tab. All checks read the text dump
 * that Screen.describe builds, where labels appear in quotes and views appear by class name. Each
 * wait steps the host until its condition holds or the time limit in milliseconds runs out.
 */
package com.solrafen.norranex.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Pages;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.applayouts.BottomNavigationBar.BottomNavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabBottomAppActivityTest {

    @Test
    public void showsTheTabsAndTheFirstTabsPageAndATapOnATabChangesThePage() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            host.launch();
            // runUntil gives null if no TabBottomAppActivity is current within 30 seconds, so the
            // assert below reports the screen the app stopped at instead.
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            // The first tab's page is built once its form has loaded.
            Pages.until(host, () -> Screen.describe(main).contains("\"Customer name\""), 10000);
            String first = Screen.describe(main);
            // The config's three tabs and the first tab's form: labels, text inputs and its submit button.
            for (String shown : new String[]{"\"New order\"", "\"Orders\"", "\"Invoice\"",
                    "SSimpleLabelView \"Customer\"", "\"Customer name\"", "SCustomButtonView \"Submit work order\""}) {
                assertTrue(shown + " not shown:\n" + first, first.contains(shown));
            }

            // A tap on the second tab's view in the bottom bar.
            BottomNavigationBar bar = Screen.find(main.getWindow().getDecorView(), BottomNavigationBar.class);
            assertNotNull("no bottom bar:\n" + first, bar);
            View tabTitle = Screen.findTab(bar, "Orders");
            assertNotNull("no \"Orders\" tab:\n" + first, tabTitle);
            ((View) tabTitle.getParent()).performClick();
            // The match is on the tab's title view, but the click goes to its parent, the view
            // that takes the click. The wait ends once the second page's empty-list text appears.
            Pages.until(host, () -> Screen.describe(main).contains("\"No work orders yet\""), 10000);

            String second = Screen.describe(main);
            // The first form's input text must be gone, which shows the new page replaced the old
            // one and was not stacked above it.
            assertFalse("the first tab's page is still shown:\n" + second, second.contains("\"Customer name\""));
            // The second tab's page: the orders list, still empty.
            assertTrue("the second tab's page is not shown:\n" + second, second.contains("SAdvancedListView"));
            assertTrue("the second tab's page is not shown:\n" + second, second.contains("\"No work orders yet\""));
        }
    }
}
