/*
 * Starts the app against the formulas-buttons.json config and checks formula behaviour on its main
 * tab screen. It covers an input filled by a default formula, fields that compute only when their
 * Calculate or Select button is tapped, and tabs kept or dropped by show and hide formulas. Tests
 * step the host between actions and wait on shown values through the Pages helpers.
 */
package com.solrafen.norranex.formulas;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Defaults by formula, fields computed on a button's tap, and tabs shown or hidden by formulas, through the
 * app as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FormulaButtonsTest {

    @Test
    public void aDefaultByFormulaFillsTheInputAndButtonsComputeTheirFieldsOnlyWhenTapped() throws Exception {
        // try-with-resources closes the host and its server even when an assertion fails.
        try (AppHost host = new AppHost().startServer(config("formulas-buttons.json"))) {
            TabBottomAppActivity main = start(host);
            // Nobody types into the input; the "7" has to come from its default formula.
            waitFor(host, main, "in-qty", "7");
            // Extra steps let work the app has posted run, so the empty checks below mean the
            // fields stayed unset rather than being checked too early.
            for (int i = 0; i < 10; i++) {
                host.step();
            }
            // Fields of a calculate or select button wait for its tap.
            assertEquals("", shown(main, "calc-manual"));
            assertEquals("", shown(main, "calc-picked"));

            tap(host, main, "Calculate");
            waitFor(host, main, "calc-manual", "70");
            // Tapping Calculate fills only its own field; the Select button's field stays empty.
            assertEquals("", shown(main, "calc-picked"));

            type(host, input(main, "in-qty"), "4");
            for (int i = 0; i < 10; i++) {
                host.step();
            }
            // The input is now 4, yet the field keeps 70 until Calculate is tapped again.
            assertEquals("70", shown(main, "calc-manual"));
            tap(host, main, "Calculate");
            waitFor(host, main, "calc-manual", "40");

            tap(host, main, "Select");
            waitFor(host, main, "calc-picked", "104");
        }
    }

    @Test
    public void tabFormulasShowAndHideTabsAndABrokenOneHidesItsTab() throws Exception {
        try (AppHost host = new AppHost().startServer(config("formulas-buttons.json"))) {
            TabBottomAppActivity main = start(host);
            View root = main.getWindow().getDecorView();
            // Screen.describe dumps the screen as the failure message.
            assertNotNull(Screen.describe(main), Screen.findTab(root, "Main"));
            // "show" with a false formula hides a tab its user may see.
            assertNull(Screen.describe(main), Screen.findTab(root, "Hidden"));
            // "hide" with a false formula shows a tab no user type allows.
            assertNotNull(Screen.describe(main), Screen.findTab(root, "Shown"));
            // A tab whose formula is broken is left out.
            assertNull(Screen.describe(main), Screen.findTab(root, "Broken"));

            tapTab(host, main, "Shown");
            // until polls for the page text for up to 10000 ms.
            until(host, () -> findText(root, "Shown page"), 10000);
            assertTrue("the tab does not open:\n" + Screen.describe(main), findText(root, "Shown page"));
        }
    }

    private static boolean findText(View root, String text) {
        // Matches only shown TextViews whose text equals the argument exactly.
        return Screen.find(root, v -> v.isShown() && v instanceof TextView
                && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** Taps the button with this title, as a person would: buttons drop a tap within half a second of the last. */
    private static void tap(AppHost host, TabBottomAppActivity main, String title) throws InterruptedException {
        // Even back-to-back calls to this method end up more than half a second apart.
        Thread.sleep(600);
        View button = Screen.find(main.getWindow().getDecorView(), v -> v.isShown() && v instanceof TextView
                && title.contentEquals(((TextView) v).getText()));
        assertNotNull("no \"" + title + "\":\n" + Screen.describe(main), button);
        // One step after the click lets work the click posts run before the caller checks.
        button.performClick();
        host.step();
    }
}
