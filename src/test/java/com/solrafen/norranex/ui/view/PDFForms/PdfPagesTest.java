/*
 * Runs the app's PDF handling end to end against a local server set up from the pdf-form config.
 * The first test downloads a served PDF and hands it to another app's viewer. The other tests send
 * a PDF in from another app and follow it into the PDF form. sendToTheApp returns the form's
 * preload WebView, and loaded plays the preload script's reportPdfInfo call and returns the
 * PdfViewer once its page WebView carries a WebAppInterface. The tests then call that interface in
 * place of the page script and read the app's answers from the last JavaScript the page view
 * evaluated, which filled waits for.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.draw.view.SignView;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.NearbyTabTest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * PDFs in the app. A PDF that another app asks to view reaches the config's PDF form (configs/pdf-form.json,
 * "documentImport" of application/pdf). Robolectric's WebView runs no script, so the test answers
 * for assets/pdfviewer/preload.html through the same "Android" interface the page calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPagesTest {

    /**
     * The served file is a blank one-page PDF. reports.json maps the report manual to its path
     * with a PDF content type.
     */
    @Test
    public void aPdfButtonDownloadsItsFileAndOpensItInAPdfViewer() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        File manual = data.resolve("manual.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(manual);
        }
        Files.write(data.resolve("reports.json"), ("{\"manual\":{\"name\":\"manual.pdf\",\"file\":\"" + manual.getAbsolutePath()
                + "\",\"contentType\":\"application/pdf\"}}").getBytes(StandardCharsets.UTF_8));

        try (AppHost host = new AppHost().startServer(config("pdf-form.json"), data)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> findControl(main.getWindow().getDecorView(), "manual-button") != null, 10000);
            control(main, "manual-button").performClick();
            // viewIntent stays null until an ACTION_VIEW intent has gone to another app; download
            // and hand-off get up to 15 s.
            until(host, () -> viewIntent(host) != null, 15000);

            Intent viewer = viewIntent(host);
            assertNotNull(host.sentToOtherApps().toString(), viewer);
            assertEquals("application/pdf", viewer.getType());
            // The viewer receives a content URI from the app's file provider with read permission,
            // not a file path.
            assertEquals("content", viewer.getData().getScheme());
            assertEquals("com.norranex.work_order_invoice.fileprovider", viewer.getData().getAuthority());
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The URI names the downloaded copy of the served file.
            File downloaded = com.solrafen.norranex.storage.InternalStorageProvider.getInstance().getAppStorage()
                    .downloads().newCachedFile("http://127.0.0.1:8080/reports/manual.pdf", "pdf", 2);
            assertTrue(viewer.getData().getPath(), viewer.getData().getPath().endsWith("/" + downloaded.getName()));
            assertEquals(Files.size(manual.toPath()), downloaded.length());
        }
    }

    /** A blank one-page PDF in the phone's downloads. */
    private static File onePagePdf() throws Exception {
        // Each call makes a fresh temporary directory, so files never clash across tests.
        File pdf = Files.createTempDirectory("downloads").resolve("order.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        return pdf;
    }

    /** Another app sends the PDF to this one, which starts and shows it in its PDF form: the form's preload page. */
    private static WebView sendToTheApp(AppHost host, File pdf) {
        // An ACTION_VIEW intent with a file URI and the PDF type stands for another app opening
        // the file with this one. Launching goes through the app's own start-up, hence the 30 s
        // allowance for reaching the main screen.
        host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
        assertNotNull("main screen not reached; now at " + host.current(), main);
        until(host, () -> preloadPage(host) != null, 15000);
        WebView preload = preloadPage(host);
        assertNotNull("no PDF form shown:\n" + Screen.describe(host.current()), preload);
        return preload;
    }

    /** The preload page reports the document (one page, everything allowed) and the viewer shows its page. */
    private static PdfViewer loaded(AppHost host, WebView preload) {
        // The preload WebView's parent is the viewer. The page script does not run, so the test
        // reports the document itself: one page with every permission true.
        PdfViewer viewer = (PdfViewer) preload.getParent();
        ((PreloadJsInterface) Shadows.shadowOf(preload).getJavascriptInterface("Android")).reportPdfInfo("{\"numPages\":1,\"permissions\":"
                + "{\"rawPermissions\":-1,\"allowPrint\":true,\"allowModify\":true,\"allowExtractContent\":true,"
                + "\"allowModifyTextAnnotations\":true,\"allowCreateFormFields\":true,\"allowFillFormFields\":true}}");
        // The page WebView, with its WebAppInterface, appears only after the document info is
        // reported.
        until(host, () -> pageInterface(viewer) != null, 10000);
        assertNotNull("no page of the form:\n" + Screen.describe(host.current()), pageInterface(viewer));
        return viewer;
    }

    private static WebView preloadPage(AppHost host) {
        // Matches a WebView held by a PdfViewer whose last load was the preload asset, and gives
        // null once the form has closed.
        return (WebView) Screen.find(host.current().getWindow().getDecorView(), v -> v instanceof WebView && v.getParent() instanceof PdfViewer
                && "file:///android_asset/pdfviewer/preload.html".equals(Shadows.shadowOf((WebView) v).getLastLoadedUrl()));
    }

    private static Intent viewIntent(AppHost host) {
        // Returns the first ACTION_VIEW intent sent to another app, or null.
        for (Intent sent : host.sentToOtherApps()) {
            if (Intent.ACTION_VIEW.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    private static WebAppInterface pageInterface(PdfViewer viewer) {
        // The page view is told apart from the preload view by its Android interface type, a
        // WebAppInterface rather than a PreloadJsInterface. Returns null while no such view
        // exists.
        View web = Screen.find(viewer, v -> v instanceof WebView && Shadows.shadowOf((WebView) v).getJavascriptInterface("Android") instanceof WebAppInterface);
        return web == null ? null : (WebAppInterface) Shadows.shadowOf((WebView) web).getJavascriptInterface("Android");
    }

    @Test
    public void aPdfSentToTheAppOpensInThePdfFormControlAndItsFilledFieldsAreSubmitted() throws Exception {
        // The PDF carries one AcroForm text field named customer; the field reported to the page
        // below stands for it.
        File pdf = Files.createTempDirectory("downloads").resolve("order.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDTextField customer = new PDTextField(form);
            customer.setPartialName("customer");
            form.getFields().add(customer);
            document.save(pdf);
        }

        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("pdf-form.json"), data)) {
            // The PDF form shows and loads its preload page.
            WebView preload = sendToTheApp(host, pdf);

            // The preload page asks the Java side for the document's path: the file sent.
            assertEquals("file:///android_asset/pdfviewer/preload.html", Shadows.shadowOf(preload).getLastLoadedUrl());
            PreloadJsInterface bridge = (PreloadJsInterface) Shadows.shadowOf(preload).getJavascriptInterface("Android");
            String path = bridge.getPdfPath();
            // The returned path either ends in .pdf or names an existing file. In both cases its
            // file must have the same length as the file sent.
            assertTrue(path, path.endsWith(".pdf") || new File(Uri.parse(path).getPath()).exists());
            assertEquals(Files.size(pdf.toPath()), new File(Uri.parse(path).getPath()).length());

            // preload.html reports the document: one page, everything allowed.
            PdfViewer viewer = loaded(host, preload);
            WebAppInterface page = pageInterface(viewer);
            // The page reads the PDF from its file URL and reaches no other origin.
            WebView pageView = (WebView) Screen.find(viewer, v -> v instanceof WebView
                    && Shadows.shadowOf((WebView) v).getJavascriptInterface("Android") == page);
            assertFalse(pageView.getSettings().getAllowUniversalAccessFromFileURLs());
            // One editable text field, id 1, with an empty value, is reported as the page script
            // would report it. onDocumentLoaded then completes the load.
            page.reportFields("[{\"fieldId\":1,\"type\":\"text\",\"title\":\"customer\",\"page\":0,\"left\":10,\"top\":10,\"width\":200,\"height\":20,"
                    + "\"value\":\"\",\"isUserField\":false,\"isInEditMode\":false,\"canEdit\":true}]");
            page.onDocumentLoaded();
            host.step();
            // The changed field now holds Acme, as if the user had typed it on the page.
            page.reportFieldChanged(true, "{\"fieldId\":1,\"type\":\"text\",\"title\":\"customer\",\"page\":0,\"left\":10,\"top\":10,\"width\":200,\"height\":20,"
                    + "\"value\":\"Acme\",\"isUserField\":false,\"isInEditMode\":false,\"canEdit\":true}");
            host.step();

            // Submitting sends the filled form to the server, which keeps it and makes its report.
            View submit = Screen.find(host.current().getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                    && "Submit".contentEquals(((ActionMenuItemView) v).getText()));
            assertNotNull("no Submit:\n" + Screen.describe(host.current()), submit);
            submit.performClick();
            // The server keeps submitted forms in pdfForms.json in its data directory, so the wait
            // ends when that file appears.
            Path filled = data.resolve("pdfForms.json");
            until(host, () -> Files.exists(filled), 15000);
            assertTrue("nothing submitted", Files.exists(filled));
            String stored = new String(Files.readAllBytes(filled), StandardCharsets.UTF_8);
            // The stored JSON puts a space after each colon, and the text pdf-form also appears in
            // it.
            assertTrue(stored, stored.contains("\"value\": \"Acme\""));
            assertTrue(stored, stored.contains("pdf-form"));
        }
    }

    @Test
    public void aPasswordProtectedPdfIsRefusedAndItsFormCloses() throws Exception {
        File pdf = Files.createTempDirectory("downloads").resolve("locked.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            // The file is encrypted with an owner password and a user password at a 128-bit key
            // length, so opening it needs a password.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            document.save(pdf);
        }

        try (AppHost host = new AppHost().startServer(config("pdf-form.json"))) {
            WebView preload = sendToTheApp(host, pdf);

            // pdf.js in the preload page finds the document locked and asks the Java side for its password.
            ((PreloadJsInterface) Shadows.shadowOf(preload).getJavascriptInterface("Android")).requestPassword("setPassword");
            // The refusal is an alert dialog; the wait is for it to show.
            until(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("This PDF document is protected by a password and not supported",
                    Shadows.shadowOf(refused).getMessage().toString());
            // Confirming the refusal closes the form, after which no preload page is found.
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(host, () -> preloadPage(host) == null, 10000);
            assertEquals(null, preloadPage(host));
        }
    }

    @Test
    public void aSignatureFieldAddedOnThePageIsDrawnOnTheDrawingScreenAndFilled() throws Exception {
        File pdf = onePagePdf();

        try (AppHost host = new AppHost().startServer(config("pdf-form.json"))) {
            WebView preload = sendToTheApp(host, pdf);
            PdfViewer viewer = loaded(host, preload);
            WebAppInterface page = pageInterface(viewer);
            // An empty field list leaves the signature field added below as the only field.
            page.reportFields("[]");
            page.onDocumentLoaded();
            host.step();

            // The person adds a signature field on the page: its action opens the drawing screen.
            page.fieldAdded("{\"fieldId\":7,\"type\":\"signature\",\"title\":\"sign\",\"page\":0,\"left\":10,\"top\":10,\"width\":200,"
                    + "\"height\":60,\"value\":\"\",\"isUserField\":true,\"isInEditMode\":false,\"canEdit\":true}");
            until(host, () -> host.current() instanceof DrawActivity, 10000);
            DrawActivity drawing = (DrawActivity) host.current();
            View sheet = Screen.find(drawing.getWindow().getDecorView(), SignView.class);
            assertNotNull("no drawing screen:\n" + Screen.describe(host.current()), sheet);
            // One horizontal stroke at y 40, from x 20 to x 200 over 100 ms, leaves a drawing on
            // the sheet before Done.
            long t = SystemClock.uptimeMillis();
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 40, 0));
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
            // clickMenuItem returns true only when the drawing screen handled its Done item.
            assertTrue(Shadows.shadowOf(drawing).clickMenuItem(R.id.menu_done));

            // The drawing fills the field on the page.
            ShadowWebView pageView = Shadows.shadowOf((WebView) Screen.find(viewer, v -> v instanceof WebView
                    && Shadows.shadowOf((WebView) v).getJavascriptInterface("Android") == page));
            until(host, () -> String.valueOf(pageView.getLastEvaluatedJavascript()).startsWith("setFieldValue(7, "), 10000);
            String filled = pageView.getLastEvaluatedJavascript();
            assertTrue(filled, filled.startsWith("setFieldValue(7, \"file:"));
            // The value starts after the 18 characters of setFieldValue(7, and its opening quote.
            // The last three characters are dropped as the closing quote, parenthesis and
            // semicolon. This slicing holds only for one-digit field ids.
            assertNotNull(filled, BitmapFactory.decodeFile(Uri.parse(filled.substring(18, filled.length() - 3)).getPath()));
        }
    }

    @Test
    public void aFieldsTextDialogShowsAgainWhenTheScreenIsRecreated() throws Exception {
        File pdf = onePagePdf();
        try (AppHost host = new AppHost().startServer(config("pdf-form.json"))) {
            WebAppInterface page = pageInterface(loaded(host, sendToTheApp(host, pdf)));
            // A number field that the page may not edit in place, holding 42. Asking for its value
            // shows the text dialog tagged TextEdit.
            String amount = "{\"fieldId\":4,\"type\":\"text\",\"subtype\":\"number\",\"title\":\"amount\",\"page\":0,\"left\":10,"
                    + "\"top\":10,\"width\":200,\"height\":20,\"value\":\"42\",\"isUserField\":false,\"isInEditMode\":false,\"canEdit\":false}";
            page.reportFields("[" + amount + "]");
            page.onDocumentLoaded();
            host.step();
            page.requestValue(amount);
            host.step();
            assertNotNull(host.current().getFragmentManager().findFragmentByTag("TextEdit"));

            // The device turns while the field's text dialog shows: the new screen shows it again, with the field's text.
            Activity recreated = host.recreate();
            // The dialog is looked up in the recreated screen's fragment manager, not the old one.
            DialogFragment dialog = (DialogFragment) recreated.getFragmentManager().findFragmentByTag("TextEdit");
            assertNotNull(dialog);
            // The edit text holds the field's value, 42, after recreation.
            assertEquals("42", Screen.find(dialog.getDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        }
    }

    @Test
    public void fieldActionsOfOtherScreensFillTheirFieldsWithWhatTheyReturn() throws Exception {
        File pdf = onePagePdf();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ComponentName gallery = new ComponentName("phone.gallery", "phone.gallery.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter images = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, images);

        try (AppHost host = new AppHost().startServer(config("pdf-form.json"))) {
            WebView preload = sendToTheApp(host, pdf);
            // The main screen is kept so the scanner's result can be delivered to it later.
            TabBottomAppActivity main = (TabBottomAppActivity) host.current();
            PdfViewer viewer = loaded(host, preload);
            WebAppInterface page = pageInterface(viewer);
            // A location field at top 100, not editable in place; tapping it opens the map picker.
            String site = "{\"fieldId\":3,\"type\":\"text\",\"subtype\":\"location\",\"title\":\"site\",\"page\":0,\"left\":10,"
                    + "\"top\":100,\"width\":200,\"height\":20,\"value\":\"\",\"isUserField\":false,\"isInEditMode\":false,\"canEdit\":false}";
            page.reportFields("[" + site + "]");
            page.onDocumentLoaded();
            host.step();
            ShadowWebView pageView = Shadows.shadowOf((WebView) Screen.find(viewer, v -> v instanceof WebView
                    && Shadows.shadowOf((WebView) v).getJavascriptInterface("Android") == page));

            // An image field added on the page: "Choose from library" asks the phone's gallery, whose picture fills it.
            page.fieldAdded(field(8, "image", ""));
            until(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            // The chooser's second item, index 1, is the library choice.
            assertEquals("Choose from library", choice.getListView().getAdapter().getItem(1).toString());
            shadowOf(choice).clickOnItem(1);
            host.step();
            // The pick request is the latest intent sent to another app.
            Intent pick = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The picked image is a 64 by 64 green JPEG written to the cache directory and
            // returned as a file URI with RESULT_OK.
            Bitmap green = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            File picked = new File(app.getCacheDir(), "gallery.jpg");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                green.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            host.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            String image = filled(host, pageView, 8);
            // Image field id 8 has one digit, so the same 18-character slicing applies.
            assertNotNull(image, BitmapFactory.decodeFile(Uri.parse(image.substring(18, image.length() - 3)).getPath()));

            // A bar code field added on the page opens the scanner; the code it reads fills it as a bar code image.
            page.fieldAdded(field(9, "image", "barcode"));
            // Idling the main looper records the scanner's start, and peeking reads that intent
            // without consuming it.
            shadowOf(Looper.getMainLooper()).idle();
            Intent scan = shadowOf(app).peekNextStartedActivity();
            assertNotNull("the scanner did not open: " + ShadowToast.getTextOfLatestToast(), scan);
            // The result extras go on the intent that starts the scanner. The scanner finishes
            // with a result, which the test then hands to the main screen.
            scan.putExtra("SCAN_RESULT", "WO-1234").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
            host.step();
            Activity scanner = host.current();
            until(host, scanner::isFinishing, 10000);
            host.answer(main, scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            String code = filled(host, pageView, 9);
            assertTrue(code, code.contains("\\\"subtype\\\": \\\"barcode\\\""));

            // Tapping the location field opens the map; the point picked there fills it with its address and map.
            page.requestValue(site);
            LocationInActivity picker = host.runUntil(LocationInActivity.class, 10000);
            assertNotNull("no map to pick from; now at " + host.current(), picker);
            // The picker registers for location, and at sends it the fix once a listener exists.
            NearbyTabTest.at(host, 52.50, 13.40);
            until(host, () -> picker.getGoogleMap() != null, 10000);
            // The map projection turns 52.51, 13.42 into the screen point that is tapped with a
            // down and up pair.
            Point point = picker.getGoogleMap().getProjection().toScreenLocation(new LatLng(52.51, 13.42));
            MapView mapView = Screen.find(picker.getWindow().getDecorView(), MapView.class);
            long t = SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
            shadowOf(picker).clickMenuItem(R.id.menu_done);
            String located = filled(host, pageView, 3);
            // The value holds escaped JSON, so the pattern matches a backslash before each quote.
            // [0-9.] admits no minus sign, so only non-negative coordinates match.
            java.util.regex.Matcher coordinates = java.util.regex.Pattern.compile("location\\\\\":\\\\\"([0-9.]+),([0-9.]+)").matcher(located);
            assertTrue(located, coordinates.find());
            assertEquals(52.51, Double.parseDouble(coordinates.group(1)), 0.001);
            assertEquals(13.42, Double.parseDouble(coordinates.group(2)), 0.001);
            assertTrue(located, located.contains("\\\"map_image\\\":\\\"file:"));
        }
    }

    /**
     * Builds a user-added, editable field 200 wide and 60 high whose title is f followed by its
     * id.
     */
    private static String field(int id, String type, String subtype) {
        return "{\"fieldId\":" + id + ",\"type\":\"" + type + "\",\"subtype\":\"" + subtype + "\",\"title\":\"f" + id + "\",\"page\":0,"
                + "\"left\":10,\"top\":10,\"width\":200,\"height\":60,\"value\":\"\",\"isUserField\":true,\"isInEditMode\":false,\"canEdit\":true}";
    }

    /** What the app last set as the field's value in the page. */
    private static String filled(AppHost host, ShadowWebView pageView, int fieldId) {
        // Only the last evaluated script is kept, so each fill has to be read before the next
        // action sets another field.
        String call = "setFieldValue(" + fieldId + ", ";
        until(host, () -> String.valueOf(pageView.getLastEvaluatedJavascript()).startsWith(call), 15000);
        String last = pageView.getLastEvaluatedJavascript();
        assertTrue(last, last.startsWith(call));
        return last;
    }
}
