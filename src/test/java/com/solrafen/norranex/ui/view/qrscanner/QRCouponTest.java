/*
 * Follows one coupon from the list to its redemption through the running app. A single code
 * needing no scans is written to the server's data directory, and the tab's list is polled until
 * it holds exactly that entry. Tapping the entry opens the coupon, and confirming the redeem
 * dialog must replace the action with the redeemed notice. The server's coupon-scans.json must
 * then hold exactly one scan, marked redeemed.
 */
package com.solrafen.norranex.ui.view.qrscanner;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

/** The QR scanner tab's coupons, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class QRCouponTest {

    @Test
    public void aCouponFromTheListRedeemsOnceAndThenReportsRedeemed() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // scansToUnlock 0 makes the coupon unlocked from its first view, so Redeem is offered at
        // once.
        Files.write(data.resolve("qr-codes.json"),
                "{\"c1\": {\"tag\": \"Free coffee\", \"decodedContent\": \"One cup\", \"scansToUnlock\": 0}}"
                        .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("qr-coupons.json"), data)) {
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            View root = main.getWindow().getDecorView();

            // The tab lists the server's codes.
            until(host, () -> list(root) != null && list(root).getCount() == 1, 10000);
            ListView list = list(root);
            assertNotNull("no code list:\n" + Screen.describe(main), list);
            assertEquals(1, list.getCount());
            // The row view comes fresh from the adapter's getView with no recycled view, and
            // position 0 and id 0 go to the item click listener.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

            // The coupon shows, unlocked, with its redeem action.
            until(host, () -> findText(root, "Redeem coupon") != null, 10000);
            assertNotNull("no redeem action:\n" + Screen.describe(main), findText(root, "Redeem coupon"));
            assertTrue("coupon not shown:\n" + Screen.describe(main), Screen.describe(main).contains("Free coffee"));
            findText(root, "Redeem coupon").performClick();
            host.step();
            // The latest dialog is cast to AlertDialog; a confirmation of another type would throw
            // here.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(host, () -> Screen.describe(main).contains("You have redeemed this coupon!"), 10000);
            assertTrue("not redeemed:\n" + Screen.describe(main), Screen.describe(main).contains("You have redeemed this coupon!"));
            // findText only sees shown views, so a Redeem action that is merely hidden also
            // passes.
            assertNull("a redeemed coupon still offers redeeming", findText(root, "Redeem coupon"));

            JsonObject scans = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("coupon-scans.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // Exactly one entry, whatever its key, and that entry's redeemed flag must be true.
            assertEquals(1, scans.size());
            assertTrue(scans.entrySet().iterator().next().getValue().getAsJsonObject().get("redeemed").getAsBoolean());
        }
    }

    private static ListView list(View root) {
        // The first find, which needs the list shown, decides between null and a list; the second
        // drops the shown check and returns the first list with that id.
        return Screen.find(root, v -> v instanceof ListView && v.isShown() && v.getId() == com.norranex.work_order_invoice.R.id.scan_history_list) == null
                ? null : (ListView) Screen.find(root, v -> v instanceof ListView && v.getId() == com.norranex.work_order_invoice.R.id.scan_history_list);
    }

    private static View findText(View view, String text) {
        return Screen.find(view, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
