package com.solrafen.norranex.payments;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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

/** The payment form with the Stripe gateway, against the server replacement and its Stripe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFormTest {

    @Test
    public void thePaymentFormTotalsRejectsABadCardAndShowsTheDeclinedCharge() throws Exception {
        Path data = Files.createTempDirectory("server-data");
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
            assertTrue(!read(data, "stripe").contains("tok_"));

            type(host, input(main, "in-card"), "4242424242424242");
            assertEquals("Your card was declined.", messageAfterPay(host, main));
            assertTrue(read(data, "payments"), read(data, "payments").contains("\"totalAmount\": \"120.50\""));
        }
    }

    private static String messageAfterPay(AppHost host, TabBottomAppActivity main) {
        Dialog before = ShadowDialog.getLatestDialog();
        until(host, () -> false, 600);
        control(main, "btn-pay").performClick();
        until(host, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        host.step();
        return text;
    }

    private static String read(Path data, String document) throws Exception {
        Path file = data.resolve(document + ".json");
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
