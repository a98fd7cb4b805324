/*
 * Drives the app's payment form through AppHost against the server replacement, which writes its
 * records as JSON files into a temporary data folder. Each test types into the form's inputs,
 * presses pay and reads the alert the app shows, then checks the totals on screen and the files
 * the server wrote. The private helpers find shown views in the window, tap them and step the
 * host, and wait for a new alert dialog. The read helper returns a record file's text, or an empty
 * string when the server has not written it.
 */
package com.solrafen.norranex.payments;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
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
import java.util.List;
import java.util.function.Predicate;

/** The payment form with the Stripe gateway, against the server replacement and its Stripe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFormTest {

    @Test
    public void thePaymentFormTotalsRejectsABadCardAndShowsTheDeclinedCharge() throws Exception {
        // A fresh folder per test, handed to the server, so the records read below hold only this
        // test's writes.
        Path data = Files.createTempDirectory("server-data");
        // Closing the host destroys its activities and services and stops the server, even when an
        // assertion fails.
        try (AppHost host = new AppHost().startServer(config("payment.json"), data)) {
            TabBottomAppActivity main = start(host);
            type(host, input(main, "in-item"), "WO-7");
            type(host, input(main, "in-desc"), "Boiler repair");
            type(host, input(main, "in-price"), "120.50");
            type(host, input(main, "in-card"), "4242424242424241");
            type(host, input(main, "in-month"), "12");
            type(host, input(main, "in-year"), "2031");
            type(host, input(main, "in-cvc"), "123");
            assertEquals("The card data that you entered is invalid", messageAfterPay(host, main));
            // The totals are worked out as the form is sent.
            assertEquals("120.50", shown(main, "calc-subtotal"));
            assertEquals("120.50", shown(main, "calc-total"));
            // Also passes when stripe.json does not exist, since read then returns an empty
            // string.
            assertTrue(!read(data, "stripe").contains("tok_"));

            // Typing into the same input replaces the refused number before the second pay.
            type(host, input(main, "in-card"), "4242424242424242");
            assertEquals("Your card was declined.", messageAfterPay(host, main));
            // The file's text is the assertion message, so a failure shows what the server stored.
            assertTrue(read(data, "payments"), read(data, "payments").contains("\"totalAmount\": \"120.50\""));
        }
    }

    @Test
    public void theShippingAddressPickedBringsTheServersTaxAndShippingIntoTheTotal() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("payment-wallet.json"), data)) {
            TabBottomAppActivity main = start(host);
            type(host, input(main, "in-item"), "WO-8");
            type(host, input(main, "in-desc"), "Heater");
            type(host, input(main, "in-price"), "100");

            // The address list opens; a new address is added in its form and picked from the list.
            control(main, "in-ship").performClick();
            // The add button of the address list is waited for because the list opens
            // asynchronously after the click.
            until(host, () -> shownView(main, v -> v.getId() == R.id.addToolbarButton) != null, 10000);
            tap(host, shownView(main, v -> v.getId() == R.id.addToolbarButton));
            until(host, () -> findControl(main.getWindow().getDecorView(), "a-line1") != null, 10000);
            type(host, input(main, "a-line1"), "1 Main St");
            type(host, input(main, "a-city"), "Fresno");
            type(host, input(main, "a-state"), "CA");
            type(host, input(main, "a-country"), "United States");
            type(host, input(main, "a-zip"), "93650");
            tap(host, text(main, "Submit"));
            until(host, () -> shownView(main, v -> v instanceof TextView && "Fresno".contentEquals(((TextView) v).getText())) != null, 10000);
            View fresno = text(main, "Fresno");
            // Climbs from the city's text view to the list row itself, the view whose click picks
            // the address.
            while (!(fresno.getParent() instanceof RecyclerView)) {
                fresno = (View) fresno.getParent();
            }
            tap(host, fresno);
            // The pay button showing again means the picked address brought the user back to the
            // form.
            until(host, () -> findControl(main.getWindow().getDecorView(), "btn-pay") != null, 10000);

            // No card was entered, so the pay is refused, but the totals are worked out as the
            // form is sent.
            assertEquals("The card data that you entered is invalid", messageAfterPay(host, main));
            assertEquals("7.25", shown(main, "calc-tax"));
            assertEquals("5.00", shown(main, "calc-shipping"));
            // The total is worked out as 100 + 7.25 tax + 5.00 shipping = 112.25.
            assertEquals("112.25", shown(main, "calc-total"));
        }
    }

    @Test
    public void aCardSavedFromThePaymentScreenIsListedPaidWithDeclinedEditedAndRemoved() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("payment-wallet.json"), data)) {
            TabBottomAppActivity main = start(host);
            type(host, input(main, "in-item"), "WO-9");
            type(host, input(main, "in-desc"), "Pump");
            type(host, input(main, "in-price"), "40");

            // No card is saved yet: the card input offers to add one.
            until(host, () -> "Add card".equals(cardButton(main).getText().toString()), 10000);
            tap(host, cardButton(main));
            until(host, () -> findControl(main.getWindow().getDecorView(), "c-number") != null, 10000);
            type(host, input(main, "c-number"), "4242424242424242");
            type(host, input(main, "c-month"), "12");
            type(host, input(main, "c-year"), "2031");
            type(host, input(main, "c-cvc"), "123");
            // Ticking remember is what has the card stored on the server's cards record.
            tap(host, control(main, "c-remember"));
            tap(host, text(main, "Submit"));
            until(host, () -> read(data, "cards").contains("4242"), 20000);
            until(host, () -> findControl(main.getWindow().getDecorView(), "btn-pay") != null
                    && "My cards".equals(cardButton(main).getText().toString()), 10000);
            // The card kept on the device holds no security code.
            SelectDataQuery kept = new SelectDataQuery();
            // Reads the app's local data source with this id synchronously, bypassing the UI.
            kept.setDataSourceId(-6);
            List<DatasourceItem> cards = DataSourceManager.getInstance().selectSync(kept).getItems();
            assertFalse(cards.isEmpty());
            for (DatasourceItem card : cards) {
                // Every row kept on the device must hold the masked code, never the typed one.
                assertEquals("***", card.getRawValues().get("CvcCode"));
            }

            // The saved card is listed; picked, it pays by its Stripe id, and the charge is declined.
            tap(host, cardButton(main));
            until(host, () -> cardRow(main) != null, 10000);
            tap(host, cardRow(main));
            until(host, () -> findControl(main.getWindow().getDecorView(), "btn-pay") != null, 10000);
            assertEquals("Your card was declined.", messageAfterPay(host, main));
            // Paying with a saved card sends its Stripe card id rather than the card number.
            assertTrue(read(data, "payments"), read(data, "payments").contains("\"stripeCardId\": \"card_"));

            // Edited from the list, the card's new expiry reaches the server.
            tap(host, cardButton(main));
            until(host, () -> cardRow(main) != null, 10000);
            // The toolbar's edit mode reveals each row's edit and delete buttons, found below only
            // once shown.
            tap(host, shownView(main, v -> v.getId() == R.id.editToolbarButton));
            tap(host, Screen.find(cardRow(main), v -> v.getId() == R.id.edit_button && v.isShown()));
            until(host, () -> findControl(main.getWindow().getDecorView(), "c-year") != null, 10000);
            type(host, input(main, "c-year"), "2033");
            tap(host, text(main, "Submit"));
            until(host, () -> read(data, "cards").contains("\"expYear\": \"2033\""), 20000);

            // Removed from the list, the card leaves the server too.
            until(host, () -> cardRow(main) != null, 10000);
            tap(host, shownView(main, v -> v.getId() == R.id.editToolbarButton));
            tap(host, Screen.find(cardRow(main), v -> v.getId() == R.id.delete_button && v.isShown()));
            until(host, () -> !read(data, "cards").contains("4242"), 10000);
            // Repeats the wait's condition with the file's text as the message on failure.
            assertTrue(read(data, "cards"), !read(data, "cards").contains("4242"));
        }
    }

    private static TextView cardButton(TabBottomAppActivity main) {
        // The card button is searched for only inside the card input's control.
        return (TextView) Screen.find(control(main, "in-card"), v -> v.getId() == R.id.select_card_btn);
    }

    /** The saved card's row in the card list. */
    private static View cardRow(TabBottomAppActivity main) {
        // A row is a direct child of a RecyclerView that has a text ending in the card's last four
        // digits.
        return shownView(main, v -> v.getParent() instanceof RecyclerView
                && Screen.find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().endsWith("4242")) != null);
    }

    private static View shownView(TabBottomAppActivity main, Predicate<View> which) {
        // Hidden views are skipped, so views left in the tree by screens no longer showing are not
        // matched; null when none matches.
        return Screen.find(main.getWindow().getDecorView(), v -> v.isShown() && which.test(v));
    }

    private static View text(TabBottomAppActivity main, String text) {
        // contentEquals compares against the view's CharSequence, so styled text still matches.
        View view = shownView(main, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        // On failure the message lists what the screen shows, from Screen.describe.
        assertNotNull("no " + text + " on\n" + Screen.describe(main), view);
        return view;
    }

    private static void tap(AppHost host, View view) {
        assertNotNull(view);
        view.performClick();
        // One step lets the host start any activity or service the click asked for and run the
        // main thread's due messages.
        host.step();
    }

    private static String messageAfterPay(AppHost host, TabBottomAppActivity main) {
        // The latest dialog before paying is kept so the wait below only ends on a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        // A condition that never holds makes the wait run its full 600 ms, letting the form settle
        // before the pay tap.
        until(host, () -> false, 600);
        control(main, "btn-pay").performClick();
        until(host, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The alert's message view holds the text the test compares.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        // Stepping after dismiss runs the dismissal before the next action.
        host.step();
        return text;
    }

    private static String read(Path data, String document) {
        Path file = data.resolve(document + ".json");
        try {
            // A missing file reads as empty, so contains checks on it fail and negated ones pass.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
