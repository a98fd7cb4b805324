/*
 * Drives the main screen through its side menu, overflowing tabs, action bar menu, pushed forms
 * and back presses. Each test starts its own test server with a config from the test resources.
 * The private helpers share one pattern: start launches the app and waits for any control of the
 * first page, and shown waits for a quoted text in the screen dump. click finds a visible text,
 * climbs to a clickable ancestor, taps it and waits again. Pages are built only after their form
 * loads, so every action is followed by stepping the host before anything is checked.
 */
package com.solrafen.norranex.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norranex.work_order_invoice.R;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Pages;
import com.solrafen.norranex.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The main screen's side menu, "More" tab and moving between pages, through the app as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBottomAppNavigationTest {

    /**
     * Config whose tabs are reached from a side menu; the tests rely on its texts: the home and
     * second pages and the details, unknown-target and second-page buttons.
     */
    private static final Path SIDE_MENU = Paths.get("src/test/resources/configs/side-menu.json");
    /**
     * Config with more tabs than the bottom bar holds, so a More tab is expected.
     */
    private static final Path MORE_TAB = Paths.get("src/test/resources/configs/more-tab.json");

    @Test
    public void sideMenuShowsTheTabsAndTheFirstPage() throws Exception {
        try (AppHost host = new AppHost().startServer(SIDE_MENU)) {
            TabBottomAppActivity main = start(host);
            String screen = shown(host, main, "Home page");
            DrawerLayout drawer = Screen.find(main.getWindow().getDecorView(), DrawerLayout.class);
            assertNotNull("no side menu:\n" + screen, drawer);
            assertTrue("first page not shown:\n" + screen, screen.contains("\"Home page\""));

            // The action bar's menu button shows; the side menu (opened at once: Robolectric draws no
            // slide) lists the tabs, and an entry changes the page.
            assertNotNull("no menu button:\n" + screen, findDescribed(main.getWindow().getDecorView(), "Navigate up"));
            drawer.openDrawer(GravityCompat.START, false);
            // One step lets the drawer's open state settle before it is asserted.
            host.step();
            assertTrue("the side menu did not open:\n" + Screen.describe(main), drawer.isDrawerOpen(GravityCompat.START));
            click(host, main, "Second");
            String second = shown(host, main, "Second page");
            assertTrue("a side menu entry did not change the page:\n" + second, second.contains("\"Second page\""));
        }
    }

    @Test
    public void overflowingTabsShowTheMoreTab() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // The server's strings file sets the More tab's title to the text asserted below.
        Files.write(data.resolve("strings.json"), "{\"moreTitle\": \"More\"}".getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(MORE_TAB, data)) {
            TabBottomAppActivity main = start(host);
            String screen = shown(host, main, "Page 1");
            assertTrue("no More tab:\n" + screen, screen.contains("\"More\""));
            assertTrue("first page not shown:\n" + screen, screen.contains("\"Page 1\""));
        }
    }

    @Test
    public void theActionBarMenuShowsTheItemsThePresenterSets() throws Exception {
        try (AppHost host = new AppHost().startServer(MORE_TAB)) {
            TabBottomAppActivity main = start(host);
            Toolbar toolbar = Screen.find(main.getWindow().getDecorView(), Toolbar.class);
            assertNotNull("no action bar:\n" + Screen.describe(main), toolbar);
            Menu menu = toolbar.getMenu();
            // Expected menu at start: settings and login visible, logout and the go-online item
            // hidden.
            assertTrue("Settings hidden", menu.findItem(R.id.menu_settings).isVisible());
            assertTrue("Login hidden", menu.findItem(R.id.menu_login).isVisible());
            assertFalse("Logout shown", menu.findItem(R.id.menu_logout).isVisible());
            assertFalse("Go online shown", menu.findItem(R.id.menu_offline).isVisible());
        }
    }

    @Test
    public void aFormButtonPushesTheFormAndBackReturns() throws Exception {
        try (AppHost host = new AppHost().startServer(SIDE_MENU)) {
            TabBottomAppActivity main = start(host);
            click(host, main, "Open details");
            String form = shown(host, main, "Details page");
            assertTrue("the form is not shown:\n" + form, form.contains("\"Details page\""));
            assertFalse("the first page is still shown:\n" + form, form.contains("\"Home page\""));

            // Back must pop the pushed form and not leave the activity; isFinishing being false
            // shows the app stayed open.
            main.onBackPressed();
            host.step();
            String back = shown(host, main, "Home page");
            assertTrue("back did not return:\n" + back, back.contains("\"Home page\""));
            assertFalse("back left the app:\n" + back, main.isFinishing());
        }
    }

    @Test
    public void aNavigationButtonOpensItsTargetAndAnUnknownTargetStays() throws Exception {
        try (AppHost host = new AppHost().startServer(SIDE_MENU)) {
            TabBottomAppActivity main = start(host);
            click(host, main, "Go nowhere");
            // No wait here: an unknown target leaves the page unchanged, so the screen is read
            // right after the click's steps.
            String stay = Screen.describe(main);
            assertTrue("an unknown target left the page:\n" + stay, stay.contains("\"Home page\""));

            click(host, main, "Go to second");
            String second = shown(host, main, "Second page");
            assertTrue("the target is not shown:\n" + second, second.contains("\"Second page\""));
        }
    }

    @Test
    public void oneBackAtTheRootStaysAndASecondOneClosesTheApp() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            TabBottomAppActivity main = start(host);
            // The first back at the root leaves the activity open; a second back right after
            // finishes it.
            main.onBackPressed();
            host.step();
            assertFalse("one back at the root closed the app", main.isFinishing());
            main.onBackPressed();
            host.step();
            assertTrue("a double back at the root did not close the app", main.isFinishing());
        }
    }

    private static View findText(View view, String text) {
        // isShown skips views in hidden pages, so the same text in another tab's page is not
        // matched; contentEquals compares the CharSequence directly, so styled text still matches.
        return Screen.find(view, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View findDescribed(View view, String description) {
        // Matches by content description; "Navigate up" is the description the toolbar gives its
        // menu button.
        return Screen.find(view, v -> v.getContentDescription() != null && description.contentEquals(v.getContentDescription()));
    }

    private static TabBottomAppActivity start(AppHost host) {
        host.launch();
        TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
        assertNotNull("main screen not reached; now at " + host.current(), main);
        // The first tab's page is built once its form has loaded.
        Pages.until(host, () -> Pages.findAnyControl(main.getWindow().getDecorView()), 10000);
        return main;
    }

    /** Steps until the page shows the text (pages build after their form has loaded) and describes the screen. */
    private static String shown(AppHost host, TabBottomAppActivity main, String text) {
        Pages.until(host, () -> Screen.describe(main).contains("\"" + text + "\""), 10000);
        return Screen.describe(main);
    }

    private static void click(AppHost host, TabBottomAppActivity main, String text) {
        View view = findText(main.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\":\n" + Screen.describe(main), view);
        // Labels inside buttons or rows are not clickable themselves, so the loop climbs to the
        // first clickable ancestor and stops at the root if none is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Five steps let the click's posted work run before the wait for the new page's controls.
        for (int i = 0; i < 5; i++) {
            host.step();
        }
        // A page opened by the click is built once its form has loaded.
        Pages.until(host, () -> Pages.findAnyControl(main.getWindow().getDecorView()), 10000);
    }
}
