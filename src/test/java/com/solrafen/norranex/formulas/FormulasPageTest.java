package com.solrafen.norranex.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.STextInputView;
import com.solrafen.norranex.ui.view.SView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Pages with calculated fields, through the app as it starts: the fields follow what the user types. */
@RunWith(RobolectricTestRunner.class)
public class FormulasPageTest {

    @Test
    public void theInvoiceTabComputesSubtotalTaxAndTotalAsTheUserTypes() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-customer") != null, 10000);
            tapTab(host, main, "Invoice");

            type(host, input(main, "in-inv-hours"), "3");
            type(host, input(main, "in-inv-parts"), "20");

            waitFor(host, main, "calc-total", "187");
            assertEquals("170", shown(main, "calc-subtotal"));
            assertEquals("17", shown(main, "calc-tax"));

            type(host, input(main, "in-inv-rate"), "40.5");
            waitFor(host, main, "calc-total", "155.65");
            assertEquals("141.5", shown(main, "calc-subtotal"));
            assertEquals("14.15", shown(main, "calc-tax"));
        }
    }

    @Test
    public void datesBooleansTextAndADataSourceAggregateFollowTheInputsAndABrokenFormulaShowsNothing() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + "{\"norranex_primary_key\":\"1\",\"customer\":\"Ann\",\"hours\":\"2\",\"norranex_is_deleted\":\"False\"},"
                + "{\"norranex_primary_key\":\"2\",\"customer\":\"Bob\",\"hours\":\"3.5\",\"norranex_is_deleted\":\"False\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("formulas-page.json"), data)) {
            TabBottomAppActivity main = start(host);

            // The data source's aggregate arrives from the server.
            waitFor(host, main, "calc-totalHours", "5.5");

            pickDate(host, main, "in-start", 2026, Calendar.MARCH, 1);
            pickDate(host, main, "in-end", 2026, Calendar.MARCH, 15);
            waitFor(host, main, "calc-days", "14");

            type(host, input(main, "in-qty"), "12");
            waitFor(host, main, "calc-size", "bulk");
            waitFor(host, main, "calc-double", "24");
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
            for (int i = 0; i < 20; i++) {
                host.step();
            }
            assertEquals("4", input(main, "in-seed").getText().toString());
            assertEquals("", shown(main, "calc-x"));
            assertEquals("", shown(main, "calc-y"));
            assertEquals("", shown(main, "calc-z"));
        }
    }

    /** Taps the date input and picks the day in the picker that opens, as a person would. */
    static void pickDate(AppHost host, Activity main, String controlId, int year, int month, int day) {
        control(main, controlId).performClick();
        host.step();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no date picker for " + controlId, dialog);
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    // ---------------------------------------------------------------- helpers

    static TabBottomAppActivity start(AppHost host) {
        host.launch();
        TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
        assertNotNull("main screen not reached; now at " + host.current(), main);
        // The first tab's page is built once its form has loaded.
        until(host, () -> findAnyControl(main.getWindow().getDecorView()), 10000);
        return main;
    }

    static Path config(String name) {
        return Paths.get("src/test/resources/configs", name);
    }

    static void tapTab(AppHost host, Activity main, String name) {
        View title = Screen.findTab(main.getWindow().getDecorView(), name);
        assertNotNull("no \"" + name + "\" tab:\n" + Screen.describe(main), title);
        ((View) title.getParent()).performClick();
        host.step();
    }

    /** Types as a person would: the text arrives in the input, its watchers pass it on. */
    static void type(AppHost host, STextInputView input, String text) {
        input.requestFocus();
        input.getText().replace(0, input.getText().length(), text);
        host.step();
    }

    static STextInputView input(Activity main, String controlId) {
        return (STextInputView) control(main, controlId);
    }

    static String shown(Activity main, String controlId) {
        View view = control(main, controlId);
        return ((SEditTextView) view).getText().toString();
    }

    static View control(Activity main, String controlId) {
        View found = findControl(main.getWindow().getDecorView(), controlId);
        assertNotNull("no control " + controlId + ":\n" + Screen.describe(main), found);
        return found;
    }

    /** Steps the host until the field shows the text; fails with what it shows then. */
    static void waitFor(AppHost host, Activity main, String controlId, String expected) {
        until(host, () -> {
            View view = findControl(main.getWindow().getDecorView(), controlId);
            return view != null && expected.equals(((SEditTextView) view).getText().toString());
        }, 10000);
        assertEquals(controlId + " on\n" + Screen.describe(main), expected, shown(main, controlId));
    }

    static void until(AppHost host, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean findAnyControl(View view) {
        return Screen.find(view, v -> v instanceof SView && v.isShown()) != null;
    }

    private static View findControl(View view, String controlId) {
        return Screen.find(view, v -> v instanceof SView && v.isShown() && controlId.equals(((SView<?>) v).getControlId()));
    }
}
