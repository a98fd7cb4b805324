/*
 * These tests drive the JavaScript API from outside the page. Each test starts an AppHost with the
 * browser-tab.json config, and some seed a temporary server data folder first. browserPage waits
 * for the Browser tab's WebView, and the test takes the JsApi registered on it. Each call names
 * its callbacks, and argument waits until the WebView's last loaded URL invokes the expected one,
 * then parses its argument. Only the last URL is kept, so a result must be read before the next
 * call replaces it. Consecutive calls use different callback names, so an earlier result cannot
 * satisfy a later wait.
 */
package com.solrafen.norranex.api;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.draw.view.SignView;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.utils.LoginUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The JavaScript API of the Browser tab from the start. Robolectric's WebView runs no script, so the calls are
 * made on the object the page sees as "NorranexDroid", as the page would make them, and the results are read
 * from the callback the API loads into the page ("javascript:callback(...)").
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiTest {

    /**
     * Covers the device info, the working folder, the page's SQLite database and the config's data
     * sources, with one server and page for the whole run.
     */
    @Test
    public void aPageGetsTheDeviceFileSqlAndDataSourceResultsThroughItsCallbacks() throws Exception {
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"))) {
            ShadowWebView page = browserPage(host);
            // Null when the app registered nothing under that name, which the next assertion
            // reports.
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");
            assertNotNull("no NorranexDroid on the page", api);
            // The page's scripts read no local file through file URLs, only through the API.
            WebView web = Screen.find(host.current().getWindow().getDecorView(), WebView.class);
            assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());

            // Device
            api.getDeviceInfo("onInfo", "onFail");
            // The callback argument is JSON text of the info object, so it is parsed again here.
            JSONObject info = new JSONObject(argument(host, page, "onInfo"));
            assertTrue(info.toString(), info.getString("uuid").length() > 0);
            api.getConnection("onConnection", "onFail");
            // The connection type arrives as a single digit from 0 to 6.
            assertTrue(argument(host, page, "onConnection").matches("[0-6]"));

            // The working folder's files
            api.fileSystemWriteToFile("onWritten", "onFail", "notes.txt", "Bring the ladder");
            assertEquals("true", argument(host, page, "onWritten"));
            api.fileSystemReadFromFile("onRead", "onFail", "notes.txt");
            // The read adds a line break: "Bring the ladder" is written and "Bring the ladder\n"
            // comes back.
            assertEquals("Bring the ladder\n", argument(host, page, "onRead"));
            api.fileSystemReadFromFile("onRead", "onMissing", "none.txt");
            // A missing file goes to the failure callback with a message naming the file.
            assertTrue(argument(host, page, "onMissing").contains("none.txt"));
            api.fileSystemGetDirectory("onListed", "onNoFolder", "none");
            assertTrue(argument(host, page, "onNoFolder").contains("none"));

            // The page's own SQLite database
            api.storageCreateTable("onCreated", "onFail", "jobs.db", "jobs", "[{\"name\":\"title\",\"type\":\"TEXT\"}]");
            assertEquals("true", argument(host, page, "onCreated"));
            // Values are SQL literals, so the text carries its own single quotes.
            api.storageInsertData("onInserted", "onFail", "jobs.db", "jobs", "[\"'Fix the sink'\"]");
            assertEquals("true", argument(host, page, "onInserted"));
            api.storageSelectData("onSelected", "onFail", "jobs.db", "SELECT title FROM jobs");
            assertTrue(argument(host, page, "onSelected"), argument(host, page, "onSelected").contains("Fix the sink"));
            // The doubled quote is SQL's escape inside a literal; the query must arrive intact for
            // the row to match and come back.
            api.storageSelectData("onQuoted", "onFail", "jobs.db", "SELECT title FROM jobs WHERE title <> 'Ann''s van'");
            assertTrue(argument(host, page, "onQuoted"), argument(host, page, "onQuoted").contains("Fix the sink"));

            // The app's data sources
            api.datasourcesGetDatasource("onDatasource", "onFail", "Work Orders");
            assertTrue(argument(host, page, "onDatasource"), argument(host, page, "onDatasource").contains("Customer"));
            // A web service's select parameters come with whether each is required.
            api.datasourcesGetDatasource("onService", "onFail", "Supplier Prices");
            String service = argument(host, page, "onService");
            // A plain text match, so it relies on the API writing these keys next to each other
            // with no spaces.
            assertTrue(service, service.contains("\"@name\":\"region\",\"@required\":true"));
        }
    }

    @Test
    public void aPageReadsTheServersRowsOfADataSourceAllOrFilteredAndOrdered() throws Exception {
        // Seeds the server with three rows, two of them for Acme; the rows are JSON objects built
        // by row.
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":4,\"owners\":{},\"rows\":["
                + row(1, "Acme", "Fence") + "," + row(2, "Birch", "Door") + "," + row(3, "Acme", "Roof") + "]}").getBytes("UTF-8"));
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"), data)) {
            ShadowWebView page = browserPage(host);
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");

            api.datasourcesGetData("onData", "onFail", "Work Orders");
            // Rows come wrapped in "data", each column keyed by its display name with a type and a
            // value.
            org.json.JSONArray all = new JSONObject(argument(host, page, "onData")).getJSONArray("data");
            assertEquals(all.toString(), 3, all.length());
            assertEquals("text", all.getJSONObject(1).getJSONObject("Customer").getString("type"));

            // The where clause keeps customer = Acme (Fence and Roof), and "description DESC" puts
            // Roof before Fence.
            api.datasourcesSelectData("onSelected", "onFail", "Work Orders",
                    "{\"where\":[{\"fieldId\":\"customer\",\"operator\":\"=\",\"comparator\":\"AND\",\"value\":\"Acme\"}]}", "description DESC");
            org.json.JSONArray acme = new JSONObject(argument(host, page, "onSelected")).getJSONArray("data");
            assertEquals(acme.toString(), 2, acme.length());
            assertEquals("Roof", acme.getJSONObject(0).getJSONObject("Description").getString("value"));
            assertEquals("Fence", acme.getJSONObject(1).getJSONObject("Description").getString("value"));
        }
    }

    @Test
    public void aPageWritesADataSourcesRowsOnTheServerSendsWebRequestsAndReadsTheDevice() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // Two seeded rows: Acme/Fence and Birch/Door.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + row(1, "Acme", "Fence") + "," + row(2, "Birch", "Door") + "]}").getBytes("UTF-8"));
        Files.createDirectories(data.resolve("feeds"));
        Files.write(data.resolve("feeds/prices.txt"), "Ladder 40".getBytes("UTF-8"));
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"), data)) {
            ShadowWebView page = browserPage(host);
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");
            Path rows = data.resolve("datasource-1.json");

            // A row added, one changed and one removed, on the server and in the next read.
            api.datasourcesAddData("onAdded", "onFail", "Work Orders", "{\"customer\":\"Cedar\",\"description\":\"Gate\"}");
            assertEquals("true", argument(host, page, "onAdded"));
            // Sets description to Porch on every row whose customer is Birch, so Door becomes
            // Porch.
            api.datasourcesUpdateData("onUpdated", "onFail", "Work Orders", "{\"description\":\"Porch\"}",
                    "{\"where\":[{\"fieldId\":\"customer\",\"operator\":\"=\",\"comparator\":\"AND\",\"value\":\"Birch\"}]}");
            assertEquals("true", argument(host, page, "onUpdated"));
            // Deletes every Acme row, here the single Fence row.
            api.datasourcesDeleteData("onDeleted", "onFail", "Work Orders",
                    "{\"where\":[{\"fieldId\":\"customer\",\"operator\":\"=\",\"comparator\":\"AND\",\"value\":\"Acme\"}]}");
            assertEquals("true", argument(host, page, "onDeleted"));
            String onServer = new String(Files.readAllBytes(rows), "UTF-8");
            // Read from disk, so the changes must have reached the server's file, not only the
            // app.
            assertTrue(onServer, onServer.contains("Gate") && onServer.contains("Porch") && !onServer.contains("Door") && !onServer.contains("Acme"));
            api.datasourcesGetData("onData", "onFail", "Work Orders");
            String read = argument(host, page, "onData");
            // Cedar/Gate and Birch/Porch remain: 2 rows.
            assertEquals(read, 2, new JSONObject(read).getJSONArray("data").length());
            assertTrue(read, read.contains("Gate") && read.contains("Porch") && !read.contains("Fence"));

            // A page of the server answers with its text; a port where nothing listens fails.
            api.toolsWebRequest("onPage", "onFail", "http://127.0.0.1:8080/feeds/prices.txt", "UTF-8", "GET", "");
            assertEquals("Ladder 40", argument(host, page, "onPage"));
            int closed;
            // Port 0 binds any free port; once the socket closes nothing listens there, so the
            // request fails.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            api.toolsWebRequest("onPage", "onRefused", "http://127.0.0.1:" + closed + "/", "UTF-8", "POST", "a=1");
            // Only a non-empty failure message is required, whatever its wording.
            assertTrue(argument(host, page, "onRefused").length() > 0);

            // The device's name, model, address and storage.
            api.getDeviceInfo("onInfo", "onFail");
            JSONObject info = new JSONObject(argument(host, page, "onInfo"));
            assertEquals(Build.DEVICE, info.getString("name"));
            assertEquals(Build.MODEL, info.getString("model"));
            // getByInetAddress returns null unless the reported address belongs to a network
            // interface of this machine.
            assertNotNull(info.getString("ip"), NetworkInterface.getByInetAddress(InetAddress.getByName(info.getString("ip"))));
            // The app's files folder gives the disk that the totals are compared against; free
            // space must lie between 0 and that total.
            File storage = RuntimeEnvironment.getApplication().getFilesDir();
            assertEquals(storage.getTotalSpace(), info.getLong("totalDiskSpace"));
            assertTrue(info.toString(), info.getLong("freeDiskSpace") > 0 && info.getLong("freeDiskSpace") <= storage.getTotalSpace());
        }
    }

    @Test
    public void aPageReadsTheSignedInUserLogsOutAndUsesTheTools() throws Exception {
        // The user signed in on an earlier run: the app keeps them in its preferences.
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        user.setName("Ann");
        user.setUserType("user");
        LoginUtils.storeUserInfoToPreferences(PreferenceManager.getSharedPreferences("userInfo"), user, "");
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"))) {
            ShadowWebView page = browserPage(host);
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");

            api.userGetUserInfo("onUser", "onFail");
            JSONObject signedIn = new JSONObject(argument(host, page, "onUser"));
            assertEquals(signedIn.toString(), 7, signedIn.getInt("userId"));
            assertEquals("Ann", signedIn.getString("userName"));
            api.userLogout("onLoggedOut", "onFail");
            assertEquals("true", argument(host, page, "onLoggedOut"));
            api.userGetUserInfo("onUserAfter", "onFail");
            JSONObject after = new JSONObject(argument(host, page, "onUserAfter"));
            // After logout the API reports userId -1 and type "anonymous" instead of failing.
            assertEquals(after.toString(), -1, after.getInt("userId"));
            assertEquals("anonymous", after.getString("userType"));

            api.toolsMd5("onMd5", "onFail", "abc");
            // MD5 of "abc" is a published test value; the Base64 text is then decoded back to the
            // original.
            assertEquals("900150983cd24fb0d6963f7d28e17f72", argument(host, page, "onMd5"));
            api.toolsBase64Encode("onEncoded", "onFail", "Fix the sink");
            assertEquals("Rml4IHRoZSBzaW5r", argument(host, page, "onEncoded"));
            api.toolsBase64Decode("onDecoded", "onFail", "Rml4IHRoZSBzaW5r");
            assertEquals("Fix the sink", argument(host, page, "onDecoded"));
        }
    }

    @Test
    public void aPageSendsLinksAndContactsToOtherAppsAndGetsThePhotoDrawingScanAndLocationBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the host starts, so no permission request interrupts the calls.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"))) {
            ShadowWebView page = browserPage(host);
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");

            // A link opens in the browser; a contact is handed to the contacts app.
            api.openLinkInBrowser("http://example.com/jobs");
            host.step();
            assertEquals("http://example.com/jobs", last(host).getDataString());
            api.contactsCreate("onContact", "onFail", "{\"firstName\":\"Ann\",\"middleName\":\"B\",\"lastName\":\"Lee\",\"organization\":\"Acme\","
                    + "\"phones\":[{\"phone\":\"5551234\",\"type\":\"work\"}],\"emails\":[\"ann@example.com\"],\"addresses\":[]}");
            assertEquals("true", argument(host, page, "onContact"));
            host.step();
            Intent contact = last(host);
            assertEquals(Intent.ACTION_INSERT, contact.getAction());
            // The contact's name joins first, middle and last with spaces: "Ann B Lee". The phone
            // extra carries the first phone.
            assertEquals("Ann B Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
            assertEquals("5551234", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

            // The camera app writes the photo where it was told; the page gets its file.
            api.getPhoto("onPhoto", "onFail", "jpg", "undefined");
            host.step();
            // EXTRA_OUTPUT is a Uri whose last segment is the photo's file name in the working
            // folder.
            Intent camera = last(host);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            api.toolsCurrentDirectory("onDir", "onFail");
            File photo = new File(argument(host, page, "onDir"),
                    ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
            // Three bytes are written there as the camera app would write them, before the result
            // is answered.
            Files.write(photo.toPath(), new byte[]{1, 2, 3});
            host.answer(camera, Activity.RESULT_OK, new Intent());
            // The page gets the absolute path of that file.
            assertEquals(photo.getAbsolutePath(), argument(host, page, "onPhoto"));

            // The drawing screen opens; a stroke and Done give the page the picture.
            api.draw("onDrawn", "onFail");
            until(host, () -> host.current() instanceof DrawActivity, 10000);
            Activity drawing = host.current();
            View sheet = Screen.find(drawing.getWindow().getDecorView(), SignView.class);
            long t = SystemClock.uptimeMillis();
            // A stroke along y = 40 from x 20 to x 200; down, move and up give the sheet something
            // to draw.
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 40, 0));
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
            assertTrue(shadowOf(drawing).clickMenuItem(R.id.menu_done));
            // decodeFile returns null unless the path holds a readable image.
            assertNotNull(BitmapFactory.decodeFile(argument(host, page, "onDrawn")));

            // The scanner reads the code its camera is shown.
            api.scan("onScan", "onFail");
            // Idling the main looper lets the API's start request run; peeking leaves the intent
            // in the queue.
            shadowOf(Looper.getMainLooper()).idle();
            Intent scan = shadowOf(app).peekNextStartedActivity();
            assertNotNull("the scanner did not open", scan);
            // The scanned code and its format go on the started intent as extras; the page should
            // then get the code.
            scan.putExtra("SCAN_RESULT", "WO-1234").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
            assertEquals("WO-1234", argument(host, page, "onScan"));

            // The device's location service gives a fix.
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            api.getLocation("onLocation", "onFail", "false");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(59.33);
            fix.setLongitude(18.06);
            // The fix carries a wall-clock time and an elapsed time, both of now.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The fix comes once the API's request has reached the location service.
            until(host, () -> {
                // Sent again on each pass, because a fix sent before the API has asked for updates
                // reaches no one.
                shadowOf(locations).simulateLocation(fix);
                return String.valueOf(page.getLastLoadedUrl()).startsWith("javascript:onLocation(");
            }, 10000);
            JSONObject located = new JSONObject(argument(host, page, "onLocation"));
            // Compared within 1e-6 degrees.
            assertEquals(59.33, located.getDouble("lat"), 1e-6);
            assertEquals(18.06, located.getDouble("lng"), 1e-6);
        }
    }

    @Test
    public void aPagesToolsZipDownloadShowTheThemeSettingsLocationDialogAndActionSheet() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.createDirectories(data.resolve("feeds"));
        Files.write(data.resolve("feeds/prices.txt"), "Ladder 40".getBytes("UTF-8"));
        try (AppHost host = new AppHost().startServer(config("browser-tab.json"), data)) {
            ShadowWebView page = browserPage(host);
            JsApi api = (JsApi) page.getJavascriptInterface("NorranexDroid");
            api.toolsCurrentDirectory("onDir", "onFail");
            String dir = argument(host, page, "onDir");

            // A file downloaded from the server, zipped and unzipped elsewhere.
            api.toolsDownload("onDownloaded", "onFail", "http://127.0.0.1:8080/feeds/prices.txt", dir + "/prices.txt");
            assertEquals(dir + "/prices.txt", argument(host, page, "onDownloaded"));
            api.toolsZipCompress("onZipped", "onFail", "[\"" + dir + "/prices.txt\"]", dir + "/prices.zip");
            assertEquals(dir + "/prices.zip", argument(host, page, "onZipped"));
            // Only waits for the unzip to finish; the file it wrote is checked by reading
            // "out/prices.txt", a path relative to the working folder.
            api.toolsZipDecompress("onUnzipped", "onFail", dir + "/prices.zip", dir + "/out");
            argument(host, page, "onUnzipped");
            api.fileSystemReadFromFile("onRead", "onFail", "out/prices.txt");
            assertEquals("Ladder 40\n", argument(host, page, "onRead"));

            // The app's colours, from the config's theme.
            api.toolsColorTheme("onTheme", "onFail");
            JSONObject tint = new JSONObject(argument(host, page, "onTheme")).getJSONObject("navBarTheme").getJSONObject("tintColor");
            // Green 71 and blue 161 are the tint colour the config's theme gives the nav bar.
            assertEquals(tint.toString(), 71, tint.getInt("green"));
            assertEquals(161, tint.getInt("blue"));

            // The location dialog opens at the page's place; Done hands it back.
            api.toolsLocationDialog("onPlace", "onFail", "{\"lat\":59.33,\"lng\":18.06}");
            until(host, () -> host.current() instanceof LocationInActivity, 10000);
            Activity dialog = host.current();
            host.step();
            assertTrue(shadowOf(dialog).clickMenuItem(R.id.menu_done));
            JSONObject place = new JSONObject(argument(host, page, "onPlace"));
            assertEquals(59.33, place.getDouble("lat"), 1e-6);
            assertEquals(18.06, place.getDouble("lng"), 1e-6);

            // The settings screen opens; back returns to the page.
            api.toolsShowSettings("onSettings", "onFail");
            until(host, () -> host.current() instanceof SettingsActivity, 10000);
            // Back closes the settings screen, and the page's callback then gets "true".
            host.current().onBackPressed();
            assertEquals("true", argument(host, page, "onSettings"));

            // The action sheet lists the page's buttons; a tap runs the button's script in the page.
            api.toolsActionSheet("[{\"btnName\":\"Call\",\"btnAction\":\"call()\"},{\"btnName\":\"Mail\",\"btnAction\":\"mail()\"}]", "Contact", "Cancel");
            host.step();
            AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 1 is the second button, Mail.
            assertEquals("Mail", sheet.getListView().getAdapter().getItem(1).toString());
            shadowOf(sheet).clickOnItem(1);
            host.step();
            // A tap loads the button's script wrapped in a function that runs at once.
            assertEquals("javascript: (function(){mail()})();", page.getLastLoadedUrl());
        }
    }

    /** The Browser tab's page, once the app has started from the launcher and shown it. */
    private static ShadowWebView browserPage(AppHost host) {
        // Launches the app from the launcher and returns its main activity.
        TabBottomAppActivity main = start(host);
        until(host, () -> Screen.find(main.getWindow().getDecorView(), WebView.class) != null, 10000);
        WebView web = Screen.find(main.getWindow().getDecorView(), WebView.class);
        assertNotNull(Screen.describe(main), web);
        return shadowOf(web);
    }

    private static Intent last(AppHost host) {
        // sentToOtherApps keeps the intents in order, so the last one is the newest.
        assertTrue("no intent to another app", !host.sentToOtherApps().isEmpty());
        return host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
    }

    /**
     * The primary key is stored as text, and "False" marks a row as not deleted.
     */
    private static String row(int key, String customer, String description) {
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"description\":\""
                + description + "\",\"norranex_is_deleted\":\"False\"}";
    }

    /** The one argument the API passed to the page's callback, once the call has reached the page. */
    private static String argument(AppHost host, ShadowWebView page, String callback) throws Exception {
        // The callback's name followed by "(" tells this callback's load apart from those of
        // others.
        String prefix = "javascript:" + callback + "(";
        until(host, () -> page.getLastLoadedUrl() != null && page.getLastLoadedUrl().startsWith(prefix), 5000);
        String url = page.getLastLoadedUrl();
        assertTrue("the page got " + url + ", not " + callback, url != null && url.startsWith(prefix));
        // Strips the prefix and the closing ");", so javascript:onRead("Bring the ladder\n");
        // leaves "Bring the ladder\n" with its quotes.
        String quoted = url.substring(prefix.length(), url.length() - ");".length());
        // Wrapping the arguments in brackets lets JSONArray decode the quotes and escapes; the
        // first element comes back as text.
        return new org.json.JSONArray("[" + quoted + "]").getString(0);
    }
}
