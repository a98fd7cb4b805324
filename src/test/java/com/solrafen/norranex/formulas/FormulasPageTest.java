/*
 * Robolectric tests that launch the app through AppHost with a server replacement, sometimes with
 * a named config file and a seeded data directory. After launch they type into inputs, pick dates
 * or tap tabs, and step the app until calculated fields show the expected text. The page helpers
 * from the static Pages import find controls by id, type text, wait for values and read what a
 * field shows. The page helpers all need the host and the main activity returned by start.
 */
package com.solrafen.norranex.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.solrafen.norranex.host.Pages.*;

import android.app.Dialog;
import android.widget.TextView;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

/** Pages with calculated fields, through the app as it starts: the fields follow what the user types. */
@RunWith(RobolectricTestRunner.class)
public class FormulasPageTest {

    @Test
    public void theInvoiceTabComputesSubtotalTaxAndTotalAsTheUserTypes() throws Exception {
        // No config is passed, so the app runs on the server's default config, which has the
        // Invoice tab.
        try (AppHost host = new AppHost().startServer(null)) {
            TabBottomAppActivity main = start(host);
            // Waits for the first page's controls before switching tabs.
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-customer") != null, 10000);
            openTab(host, main, "Invoice", "in-inv-hours");

            type(host, input(main, "in-inv-hours"), "3");
            type(host, input(main, "in-inv-parts"), "20");

            // 170 + 17 = 187; waiting on the total means the subtotal and tax read next were
            // already computed.
            waitFor(host, main, "calc-total", "187");
            assertEquals("170", shown(main, "calc-subtotal"));
            assertEquals("17", shown(main, "calc-tax"));

            type(host, input(main, "in-inv-rate"), "40.5");
            // 3 × 40.5 + 20 = 141.5, a tenth of that is 14.15, and together they make 155.65.
            waitFor(host, main, "calc-total", "155.65");
            assertEquals("141.5", shown(main, "calc-subtotal"));
            assertEquals("14.15", shown(main, "calc-tax"));
        }
    }

    @Test
    public void datesBooleansTextAndADataSourceAggregateFollowTheInputsAndABrokenFormulaShowsNothing() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // The seeded server rows hold 2 and 3.5 hours, so the aggregate shown should be 5.5.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + "{\"norranex_primary_key\":\"1\",\"customer\":\"Ann\",\"hours\":\"2\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"customer\":\"Bob\",\"hours\":\"3.5\",\"norranex_is_deleted\":\"False\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("formulas-page.json"), data)) {
            TabBottomAppActivity main = start(host);

            // The data source's aggregate arrives from the server.
            waitFor(host, main, "calc-totalHours", "5.5");

            // March 1 to March 15 is 14 days apart, which the days field must show.
            pickDate(host, main, "in-start", 2026, Calendar.MARCH, 1);
            pickDate(host, main, "in-end", 2026, Calendar.MARCH, 15);
            waitFor(host, main, "calc-days", "14");

            // A field shows while its show formula holds; an empty show formula hides nothing.
            assertNotNull(findControl(main.getWindow().getDecorView(), "in-memo"));
            // The note field is absent until its show formula holds.
            assertNull(findControl(main.getWindow().getDecorView(), "in-note"));
            // With quantity 12, the size field turns "bulk", the double field shows 24 and the
            // note field appears; with 3 it goes back to "single" and 6.
            type(host, input(main, "in-qty"), "12");
            waitFor(host, main, "calc-size", "bulk");
            waitFor(host, main, "calc-double", "24");
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-note") != null, 5000);
            assertNotNull(findControl(main.getWindow().getDecorView(), "in-note"));
            type(host, input(main, "in-qty"), "3");
            waitFor(host, main, "calc-size", "single");
            waitFor(host, main, "calc-double", "6");

            type(host, input(main, "in-first"), "Jane");
            type(host, input(main, "in-last"), "Doe");
            waitFor(host, main, "calc-fullName", "Jane Doe");

            // The formula that does not parse shows no value, and the page goes on working.
            assertEquals("", shown(main, "calc-broken"));
        }
    }

    @Test
    public void aCycleBetweenFieldsIsReportedAndLeavesThePageWithoutFormulas() throws Exception {
        try (AppHost host = new AppHost().startServer(config("formulas-page.json"))) {
            TabBottomAppActivity main = start(host);
            // The first page has computed its values (a tap on a tab before that is lost).
            waitFor(host, main, "calc-size", "single");
            tapTab(host, main, "Cycle");

            // The formulas manager finds x -> y -> x, and the page warns that its formulas are off.
            until(host, () -> ShadowDialog.getLatestDialog() != null, 10000);
            Dialog warning = ShadowDialog.getLatestDialog();
            assertNotNull("no warning about the cycle:\n" + Screen.describe(main), warning);
            TextView message = warning.findViewById(android.R.id.message);
            assertTrue(message.getText().toString(), message.getText().toString().contains("Cyclic dependency found in formula"));
            assertTrue(message.getText().toString(), message.getText().toString().contains("Formulas will not work on this page"));
            warning.dismiss();

            // The page still takes input and computes nothing, without hanging or crashing.
            type(host, input(main, "in-seed"), "4");
            // Twenty steps give any formula work a chance to run and show that none happens.
            for (int i = 0; i < 20; i++) {
                host.step();
            }
            assertEquals("4", input(main, "in-seed").getText().toString());
            // Each of the cycle page's calculated fields stays empty, including z.
            assertEquals("", shown(main, "calc-x"));
            assertEquals("", shown(main, "calc-y"));
            assertEquals("", shown(main, "calc-z"));
        }
    }
}
