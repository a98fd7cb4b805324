/*
 * Exercises the New order and Visit forms of submit-form.json end to end against an AppHost server
 * whose data directory records what arrives: submissions.json, outbox.json, web-requests.json,
 * datasource-1.json and the s3 objects. Each test starts the app on the order form, types values,
 * taps a submit button, then polls the server's files or the latest dialog. dialogMessage reads
 * and dismisses the latest AlertDialog, so each call uses up one message, and queued reads the
 * app's count of unfinished submits. read turns a missing file into an empty string, so "nothing
 * sent" compares equal to "".
 */
package com.solrafen.norranex.submit;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.TextView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SImageInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The "New order" form of submit-form.json (a required customer, an email address, hours; actions
 * "submit" and "email"; reports always shown; cleared after a submit), through the app as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitFormTest {

    @Test
    public void submitSendsTheValuesToTheServerAndOpensAndSavesTheReports() throws Exception {
        // A new temporary directory for each test gives the server its own files, so checks on
        // what arrived never see another test's data.
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("submit-form.json"), data)) {
            // The viewer is registered before the submit so it already exists when the report's
            // view intent is sent.
            ComponentName viewer = installPdfViewer();
            TabBottomAppActivity main = startOnTheOrderForm(host);
            type(host, input(main, "in-customer"), "Acme");
            type(host, input(main, "in-email"), "jane@acme.test");
            type(host, input(main, "in-hours"), "3");
            control(main, "btn-submit-order").performClick();

            // The chooser and the toast both arrive some time after the submit; waiting for both
            // means the submit and its report have gone through before the server files are read.
            until(host, () -> chooser(host) != null && ShadowToast.getTextOfLatestToast() != null, 30000);
            // "submit" reached the server with the values, and "email" recorded its mail.
            String submissions = read(data.resolve("submissions.json"));
            assertTrue(submissions, submissions.contains("\"Acme\"") && submissions.contains("jane@acme.test"));
            // outbox.json is read twice, once as the failure message and once for the check
            // itself.
            assertTrue(read(data.resolve("outbox.json")), read(data.resolve("outbox.json")).contains("office@example.com"));
            assertEquals("Work order saved", ShadowToast.getTextOfLatestToast());

            // The report is downloaded and offered to the PDF viewer.
            // The chooser lists each app that views PDFs (this app takes them too): the viewer is one of them.
            Intent view = null;
            // The chooser carries one intent in EXTRA_INTENT and possibly more in
            // EXTRA_INITIAL_INTENTS; both are merged and searched. A null array is replaced with
            // an empty one so Arrays.asList is never given null.
            List<Parcelable> offered = new ArrayList<>(Collections.singletonList(chooser(host).getParcelableExtra(Intent.EXTRA_INTENT)));
            Parcelable[] more = chooser(host).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            offered.addAll(Arrays.asList(more != null ? more : new Parcelable[0]));
            for (Parcelable each : offered) {
                // The loop keeps the last intent aimed at the viewer's package; the cast fails if
                // an offered Parcelable is not an Intent.
                if (viewer.getPackageName().equals(((Intent) each).getPackage())) {
                    view = (Intent) each;
                }
            }
            assertNotNull("the viewer is not offered: " + offered, view);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals(viewer.getPackageName(), view.getPackage());
            // The data must be a content URI under the app's FileProvider authority rather than a
            // raw file path, so that another app is able to open it.
            assertEquals("com.norranex.work_order_invoice.fileprovider", view.getData().getAuthority());

            // Each report is kept in the saved reports (local data source -1) with its file.
            until(host, () -> savedReports().size() == 2, 10000);
            List<DatasourceItem> saved = savedReports();
            assertEquals(2, saved.size());
            List<String> files = new ArrayList<>();
            for (DatasourceItem report : saved) {
                assertEquals("tab-new-order", report.getRawValues().get("formId"));
                File file = new File(report.getRawValues().get("localPath"));
                // Only the first four bytes are kept, and they must be the PDF header. copyOf pads
                // with zeros, so a file shorter than four bytes fails the comparison instead of
                // throwing.
                assertEquals("%PDF", new String(Arrays.copyOf(Files.readAllBytes(file.toPath()), 4), StandardCharsets.US_ASCII));
                files.add(file.getName());
            }
            // The file the viewer was offered is matched by name against the saved reports' files,
            // which ties the opened report to one that was kept.
            assertTrue(files + " " + view.getData(), files.contains(view.getData().getLastPathSegment()));

            // The form is cleared for the next order.
            waitFor(host, main, "in-customer", "");
        }
    }

    @Test
    public void anEmptyRequiredFieldOrABadEmailStopsTheSubmitWithItsMessage() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("submit-form.json"), data)) {
            TabBottomAppActivity main = startOnTheOrderForm(host);
            type(host, input(main, "in-hours"), "3");
            control(main, "btn-submit-order").performClick();
            // Only hours is filled, so the required customer stops the submit. dialogMessage also
            // dismisses the dialog, so the next dialog can be told apart.
            assertEquals("This field is required.", dialogMessage(host));

            type(host, input(main, "in-customer"), "Acme");
            type(host, input(main, "in-email"), "not an address");
            // The button takes a second tap only half a second after the first.
            Thread.sleep(600);
            control(main, "btn-submit-order").performClick();
            assertEquals("Please enter a valid email address.", dialogMessage(host));

            // Twenty steps give any stray work a chance to run; submissions.json must then still
            // be missing or empty, and read returns "" for both.
            for (int i = 0; i < 20; i++) {
                host.step();
            }
            assertEquals("", read(data.resolve("submissions.json")));
        }
    }

    @Test
    public void aSubmitMadeOfflineIsQueuedAndSentWhenTheConnectionReturns() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("submit-form.json"), data)) {
            TabBottomAppActivity main = startOnTheOrderForm(host);
            ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network info is kept so it can be restored later; setting it to null
            // makes the app see no active connection.
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);

            type(host, input(main, "in-customer"), "Offline Co");
            control(main, "btn-submit-order").performClick();
            // With no connection the submit is kept on the device: the message and a queued count
            // of 1 show this, while the server has received nothing.
            assertTrue(dialogMessage(host).startsWith("The internet connection is off. Your form was saved on this device"));
            assertEquals(1, queued());
            assertEquals("", read(data.resolve("submissions.json")));

            shadowOf(connectivity).setActiveNetworkInfo(online);
            // The broadcast tells the app's receivers that the connection is back; after it, the
            // queue must empty and the server must hold the submit.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            until(host, () -> read(data.resolve("submissions.json")).contains("Offline Co") && queued() == 0, 30000);
            assertTrue(read(data.resolve("submissions.json")).contains("Offline Co"));
            assertEquals(0, queued());
            // The service goes on to sync the data sources: let it finish and its events reach the
            // main thread before the app is closed.
            for (int i = 0; i < 40; i++) {
                // Forty rounds of a step and a 50 ms sleep give about two seconds in which
                // background work and main-thread delivery alternate.
                host.step();
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void theVisitFormAddsARowToItsDataSourceAndPostsToTheWebServiceWhoseReplyItShows() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("submit-form.json"), data)) {
            TabBottomAppActivity main = startOnTheOrderForm(host);
            // A tap on a tab before the first page is built is lost, hence after the order form.
            tapTab(host, main, "Visit");
            // The visit page's controls exist only once the tab's page is built, so the customer
            // input is polled for before anything is typed.
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-visit-customer") != null, 10000);
            type(host, input(main, "in-visit-customer"), "Birch");
            type(host, input(main, "in-visit-hours"), "2");
            control(main, "btn-submit-visit").performClick();

            // The web service's reply is the message shown.
            assertEquals("Received customer=Birch, hours=2", dialogMessage(host));
            String web = read(data.resolve("web-requests.json"));
            assertTrue(web, web.contains("\"POST\"") && web.contains("/web/visits"));
            String rows = read(data.resolve("datasource-1.json"));
            // Both JSON spacings are accepted, since the test does not fix how the file is
            // formatted.
            assertTrue(rows, rows.contains("\"customer\": \"Birch\"") || rows.contains("\"customer\":\"Birch\""));
        }
    }

    @Test
    public void aServerThatCannotBeReachedGivesTheNetworkErrorAndKeepsTheSubmitQueued() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("submit-form.json"), data)) {
            TabBottomAppActivity main = startOnTheOrderForm(host);
            // Stopping the server while the device stays online makes the submit fail when it
            // tries to reach the server rather than at the connectivity check; that gives a
            // different message, but the submit is still queued.
            host.stopServer();
            type(host, input(main, "in-customer"), "Acme");
            control(main, "btn-submit-order").performClick();
            assertEquals("No internet connection.", dialogMessage(host));
            assertEquals(1, queued());
        }
    }

    @Test
    public void aPhotoOfTheFormGoesToStorageAndTheSubmitNamesItsUploadedFile() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // Camera permission is granted before the app starts, so tapping the photo input sends the
        // capture intent without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (AppHost host = new AppHost().startServer(config("submit-form.json"), data)) {
            TabBottomAppActivity main = startOnTheOrderForm(host);
            type(host, input(main, "in-customer"), "Acme");
            SImageInputView photo = (SImageInputView) control(main, "in-photo");
            photo.performClick();
            host.step();
            // The camera app writes its picture where it was told to.
            Intent camera = host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            // As a camera app would, the picture is written to the file behind EXTRA_OUTPUT before
            // the result is delivered.
            try (OutputStream out = new FileOutputStream(fileOf(main, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            host.answer(camera, Activity.RESULT_OK, new Intent());
            // The test waits until the input holds the photo before it submits.
            until(host, () -> !photo.isEmpty(), 10000);
            control(main, "btn-submit-order").performClick();

            until(host, () -> read(data.resolve("submissions.json")).contains("Acme"), 30000);
            // The photo is in storage (one JPEG object), and the submit names its URL.
            JsonObject stored = JsonParser.parseString(read(data.resolve("s3-objects.json"))).getAsJsonObject();
            // Exactly one object is stored; its key names both the file under s3 and the URL that
            // the submission must contain.
            assertEquals(stored.toString(), 1, stored.size());
            String key = stored.keySet().iterator().next();
            byte[] bytes = Files.readAllBytes(data.resolve("s3").resolve(key));
            // The first two bytes must be the JPEG start-of-image marker, which shows that the
            // stored object is the compressed picture.
            assertEquals(0xFF, bytes[0] & 0xFF);
            assertEquals(0xD8, bytes[1] & 0xFF);
            String submissions = read(data.resolve("submissions.json"));
            assertTrue(submissions, submissions.contains("http://127.0.0.1:8080/s3/" + key));
        }
    }

    /**
     * Starts the app and waits for the order form's customer input to exist, so that tests can
     * type into it at once.
     */
    private static TabBottomAppActivity startOnTheOrderForm(AppHost host) {
        TabBottomAppActivity main = start(host);
        until(host, () -> findControl(main.getWindow().getDecorView(), "in-customer") != null, 10000);
        return main;
    }

    /** The count of unfinished submits the app shows (a label's <submissions.unfinished>). */
    private static int queued() {
        return NorranexApplication.getInstance().getAppModule().getAppPrefsProvider().getAppPrefs().getUnfinishedSubmissions();
    }

    /** A PDF viewer app on the device, as the report's view intent looks for one. */
    private static ComponentName installPdfViewer() {
        ComponentName viewer = new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(NorranexApplication.getContext().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        // The filter matches ACTION_VIEW with the default category and the PDF type, as the
        // report's view intent does when it is resolved implicitly.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed literal, so the checked exception is rethrown as unchecked.
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(viewer, filter);
        return viewer;
    }

    /**
     * Returns the first chooser among the intents sent to other apps, or null while none has been
     * sent, which lets until poll on it.
     */
    private static Intent chooser(AppHost host) {
        for (Intent intent : host.sentToOtherApps()) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static List<DatasourceItem> savedReports() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(-1);
        try {
            // The items are copied into a new list, and any failure of the synchronous select
            // becomes unchecked, so the method can be called inside a polling lambda.
            return new ArrayList<>(DataSourceManager.getInstance().selectSync(query).getItems());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dialogMessage(AppHost host) {
        // Waits for a showing AlertDialog and reads the framework's message view. It then
        // dismisses the dialog and steps, so a later call sees a new dialog and not this one.
        until(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        host.step();
        return message;
    }

    /** The file behind a URI of the app's FileProvider (file_provider_paths.xml), as the camera app writes it. */
    private static File fileOf(Context context, Uri uri) {
        // The first path segment names the provider root, and the file lies under it after the two
        // slashes around that segment. For example, the path /cache/images/p.jpg gives root
        // "cache" and the file images/p.jpg in the cache dir. Any root not listed falls back to
        // the external cache dir.
        String root = uri.getPathSegments().get(0);
        File dir = root.equals("files") ? context.getFilesDir()
                : root.equals("cache") ? context.getCacheDir()
                : root.equals("external_files") ? context.getExternalFilesDir(null)
                : context.getExternalCacheDir();
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    private static String read(Path file) {
        try {
            // A missing file reads as an empty string; IO errors are rethrown as unchecked so the
            // method can be used inside lambdas.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
