/*
 * Drives the app's QR details screen three ways and checks QRCodeUtils directly. One test hands a
 * contact code back from the scanner by filling in the intent that starts CaptureActivity, then
 * answering main with the scanner's result. Two use the qr-code-tab config, whose tab shows an
 * event, and check the intents sent to other apps and the QR image served for sharing. The last
 * parses sample contents of each kind without the app. The private helpers return null when no
 * shown view matches, which the until conditions rely on.
 */
package com.solrafen.norranex.ui.view.qrscanner;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.QRCodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

/** A scanned code that is no coupon, shown by its kind with its fields and actions. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeDetailsTest {

    @Test
    public void aScannedContactShowsItsFieldsAndCallsItsNumber() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("qr-codes.json"), "{}".getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("qr-coupons.json"), data)) {
            // Granted up front through Robolectric's shadow application, so no permission request
            // stands between the Scan tap and the scanner.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            View root = main.getWindow().getDecorView();

            // The tab's Scan action opens the scanner, which reads a contact's code.
            until(host, () -> scanAction(root) != null, 10000);
            assertNotNull("no Scan action:\n" + Screen.describe(main), scanAction(root));
            scanAction(root).performClick();
            // Idling the main looper runs what the click posted, so the scanner's start is
            // recorded before it is peeked; peeking leaves it in Robolectric's queue.
            shadowOf(Looper.getMainLooper()).idle();
            Intent scan = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertNotNull("the scanner did not open", scan);
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            // The scan result is put on the very intent that started the scanner, in the
            // SCAN_RESULT and SCAN_RESULT_FORMAT extras; after the next step the scanner, now
            // current, must be finishing, and its result code and intent go to main through
            // host.answer.
            scan.putExtra("SCAN_RESULT", "MECARD:N:Owen,Sean;TEL:5551234;EMAIL:sean@example.com;;")
                    .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
            host.step();
            Activity scanner = host.current();
            until(host, scanner::isFinishing, 10000);
            host.answer(main, scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

            // The details show the kind and the fields, with the contact's actions.
            until(host, () -> text(host, R.id.qr_code_text) != null, 10000);
            assertNotNull("no details:\n" + Screen.describe(host.current()), text(host, R.id.qr_code_text));
            assertEquals("CONTACT", text(host, R.id.qr_code_label_text).getText().toString());
            // The MECARD fields come out one per line under their labels in Name, Phone, Email
            // order, and the N field's two comma-separated parts show in reverse order.
            assertEquals("Name: Sean Owen\nPhone Number: 5551234\nEmail Address: sean@example.com",
                    text(host, R.id.qr_code_text).getText().toString());
            assertNotNull(button(host, "Add to contacts"));

            button(host, "Call").performClick();
            host.step();
            // The latest intent sent to other apps is taken as the call: a VIEW of a tel URI built
            // from the TEL field, not a CALL or DIAL action.
            Intent call = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            assertEquals(Intent.ACTION_VIEW, call.getAction());
            assertEquals("tel:5551234", call.getDataString());
        }
    }

    @Test
    public void theCodeTabShowsItsEventAndAddsItToTheCalendar() throws Exception {
        try (AppHost host = new AppHost().startServer(config("qr-code-tab.json"))) {
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);

            until(host, () -> text(host, R.id.qr_code_text) != null, 10000);
            assertNotNull("no code shown:\n" + Screen.describe(main), text(host, R.id.qr_code_text));
            assertEquals("EVENT", text(host, R.id.qr_code_label_text).getText().toString());
            assertEquals("Summary: Site visit\nLocation: Depot\nStart: 20240102T093000Z\nEnd: 20240102T103000Z",
                    text(host, R.id.qr_code_text).getText().toString());

            button(host, "Add event to calendar").performClick();
            host.step();
            Intent event = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            assertEquals(Intent.ACTION_EDIT, event.getAction());
            assertEquals("Site visit", event.getStringExtra("title"));
            // allDay is read with true as its default, so this passes only when the extra is
            // present and false.
            assertEquals(false, event.getBooleanExtra("allDay", true));
            // beginTime and endTime are epoch milliseconds, so the event's one-hour span between
            // DTSTART and DTEND must come out as 3600000.
            assertEquals(3600000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
        }
    }

    @Test
    public void theCodeTabShowsAndSharesItsQRImage() throws Exception {
        try (AppHost host = new AppHost().startServer(config("qr-code-tab.json"))) {
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            until(host, () -> button(host, "View QR code image") != null, 10000);
            assertNotNull("no image action:\n" + Screen.describe(host.current()), button(host, "View QR code image"));

            // The image the chart host draws shows in a dialog.
            button(host, "View QR code image").performClick();
            host.step();
            // The dialog is the latest one Robolectric recorded; its image may load after it
            // opens, hence the wait for a BitmapDrawable.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ImageView image = dialog.findViewById(R.id.image);
            until(host, () -> image.getDrawable() instanceof BitmapDrawable, 10000);
            assertTrue("no image shown: " + image.getDrawable(), image.getDrawable() instanceof BitmapDrawable);
            dialog.dismiss();

            // The shared link gives the recipient the code of the tab's content.
            button(host, "Send by email").performClick();
            host.step();
            Intent chooser = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            // Sharing goes through a chooser, so the email's text is on the intent wrapped in its
            // EXTRA_INTENT.
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.startsWith("Download this QR code: http://127.0.0.1:8080/chart?"));
            // The link after the fixed prefix is fetched as an image; getRGB packs its pixels as
            // ARGB ints row by row, which RGBLuminanceSource reads and HybridBinarizer turns into
            // the black and white bitmap QRCodeReader decodes.
            BufferedImage code = ImageIO.read(new URL(text.substring("Download this QR code: ".length())));
            int[] pixels = code.getRGB(0, 0, code.getWidth(), code.getHeight(), null, 0, code.getWidth());
            // The decoded text is the tab's event in VEVENT form, its lines joined by newline
            // only.
            assertEquals("BEGIN:VEVENT\nSUMMARY:Site visit\nLOCATION:Depot\nDTSTART:20240102T093000Z\n"
                    + "DTEND:20240102T103000Z\nEND:VEVENT", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
        }
    }

    @Test
    public void contentsParseByTheirKind() {
        // A vCard N given as family;given reads as given then family; of two TEL lines only the
        // first is kept, its TYPE parameter dropped; empty ADR parts are skipped and the rest
        // joined with comma and space.
        Map<String, String> card = QRCodeUtils.parseContent("BEGIN:VCARD\nVERSION:3.0\nN:Owen;Sean\nORG:Acme\n"
                + "TEL;TYPE=CELL:+1 555 1234\nTEL:999\nADR:;;1 Main St;Springfield;;;US\nEND:VCARD");
        assertEquals("Sean Owen", card.get("N"));
        assertEquals("Acme", card.get("ORG"));
        assertEquals("+1 555 1234", card.get("TEL"));
        assertEquals("1 Main St, Springfield, US", card.get("ADR"));

        Map<String, String> timed = QRCodeUtils.parseContent("BEGIN:VEVENT\nSUMMARY:Site visit\nLOCATION:Depot\n"
                + "DTSTART:20240101T093000Z\nDTEND:20240101T103000Z\nEND:VEVENT");
        assertEquals("Site visit", timed.get("SUMMARY"));
        assertEquals("20240101T093000Z", timed.get("DTSTART"));
        // allDays holds a string: false when DTSTART carries a time, true when it is marked
        // VALUE=DATE.
        assertEquals("false", timed.get("allDays"));
        assertEquals("true", QRCodeUtils.parseContent("BEGIN:VEVENT\nDTSTART;VALUE=DATE:20240101\nEND:VEVENT").get("allDays"));

        // A geo URI splits at the comma into ltd and lng, dropping the query after the question
        // mark; tel and mailto give TEL and EMAIL, and mailto drops its query the same way.
        Map<String, String> geo = QRCodeUtils.parseContent("geo:40.71,-74.0?q=Depot");
        assertEquals("40.71", geo.get("ltd"));
        assertEquals("-74.0", geo.get("lng"));
        assertEquals("5551234", QRCodeUtils.parseContent("tel:5551234").get("TEL"));
        assertEquals("sean@example.com", QRCodeUtils.parseContent("mailto:sean@example.com?subject=Hi").get("EMAIL"));
        // A MECARD's escaped comma comes back without its backslash.
        assertEquals("Smith, J.", QRCodeUtils.parseContent("MECARD:N:Smith\\, J.;;").get("N"));
        // Text of no known kind gives an empty map, not null.
        assertTrue(QRCodeUtils.parseContent("Just text").isEmpty());
        // toString escapes angle brackets as HTML entities.
        assertEquals("a &lt;b&gt;", QRCodeUtils.toString("a <b>"));
    }

    private static View scanAction(View root) {
        // Null until the toolbar shows an action titled Scan, which the until above polls for.
        return Screen.find(root, v -> v instanceof ActionMenuItemView && "Scan".contentEquals(((ActionMenuItemView) v).getText()));
    }

    private static TextView text(AppHost host, int id) {
        // The first shown view with the id, cast to TextView; a match of another type would throw
        // ClassCastException.
        View view = Screen.find(host.current().getWindow().getDecorView(), v -> v.isShown() && v.getId() == id);
        return (TextView) view;
    }

    private static View button(AppHost host, String label) {
        // Buttons are TextViews, so this matches buttons and plain text alike by their exact text.
        return Screen.find(host.current().getWindow().getDecorView(),
                v -> v.isShown() && v instanceof TextView && label.contentEquals(((TextView) v).getText()));
    }
}
