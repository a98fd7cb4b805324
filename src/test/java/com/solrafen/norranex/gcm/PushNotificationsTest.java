/*
 * Tests push messaging end to end with a Play services package installed in Robolectric's package
 * manager. The first test lets the app ask for a token, answers that request through the messenger
 * it carries, and reads the device record that the server replacement writes. The second
 * broadcasts pushed messages the way Play services delivers them. It checks that a new-version
 * push becomes a dialog, that a plain push becomes a notification, and that tapping the
 * notification opens the app with the message's extras. Both tests install the package before the
 * host starts.
 */
package com.solrafen.norranex.gcm;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.presentation.StartActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Push notifications from the start: the device's token reaches the server, a pushed message is shown and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Package name of Play services; tokenRequest only picks up token requests addressed to it.
     */
    private static final String GMS = "com.google.android.gms";

    @Test
    public void theMainScreenRegistersTheTokenThatPlayServicesGivesWithTheServer() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        installPlayServices();
        // runJobs is needed because the registration work goes through the job scheduler; the data
        // folder is passed so the test can read the devices.json the server writes there.
        try (AppHost host = new AppHost().runJobs().startServer(null, data)) {
            start(host);
            answerTokenRequest(host, "token-for-this-device");

            Path devices = data.resolve("devices.json");
            // devices.json appears only once the registration has reached the server.
            until(host, () -> Files.exists(devices), 20000);
            JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(devices), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("devices");
            // Exactly one device is registered; if not, the failure message shows the whole map.
            assertEquals(all.toString(), 1, all.size());
            JsonObject device = all.entrySet().iterator().next().getValue().getAsJsonObject();
            assertEquals("token-for-this-device", device.get("deviceToken").getAsString());
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), device.get("appId").getAsString());
            assertEquals("work-order-invoice", device.get("appGUID").getAsString());
        }
    }

    @Test
    public void aPushedMessageIsShownAndOpensTheAppAndANewVersionMessageOffersTheMainScreensRefresh() throws Exception {
        installPlayServices();
        try (AppHost host = new AppHost().runJobs().startServer(null)) {
            TabBottomAppActivity main = start(host);

            // The arguments after host are key, value pairs that become the message's data extras.
            push(host, "type", "newVersion", "appDbId", "1", "appBranch", "0", "appName", "Work Orders", "message", "A new version is out");
            until(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
            AlertDialog refresh = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no refresh dialog on " + host.current(), refresh);
            assertTrue(shadowOf(refresh).getTitle().toString(), shadowOf(refresh).getTitle().toString().contains("Work Orders"));
            // Turns down the refresh offer with the dialog's negative button.
            refresh.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The dialog took the place of the new-version notification.
            NotificationManager manager = main.getSystemService(NotificationManager.class);
            assertEquals(0, shadowOf(manager).getAllNotifications().size());

            // A message with a title and no type; the extra key offer should be carried through to
            // the intent the notification opens.
            push(host, "title", "Spring offer", "message", "Ten percent off this week", "offer", "spring");
            until(host, () -> shadowOf(manager).getAllNotifications().size() == 1, 20000);
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            // The notification goes on the PUSH channel with the pushed title and text.
            assertEquals(NotificationChannelType.PUSH.getValue(), shown.getChannelId());
            assertEquals("Spring offer", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Ten percent off this week", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // The person taps it: the app opens at its launcher activity with the message's data.
            shown.contentIntent.send();
            // One step lets the host pick up the activity start that the pending intent requested
            // and run it.
            host.step();
            // StartActivity hands the intent it was opened with on to the splash screen.
            Intent opened = host.current().getIntent().getParcelableExtra("intent");
            assertNotNull("now at " + host.current(), opened);
            // The wrapped intent targets StartActivity and still carries the pushed data.
            assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("spring", opened.getStringExtra("offer"));
            assertEquals("Ten percent off this week", opened.getStringExtra("message"));
        }
    }

    /** Play services hands a message to the app as it does: a foreground broadcast to the app's FCM receiver. */
    private static void push(AppHost host, String... data) {
        // message_id uses the nanosecond clock, so each call sends a distinct id; from holds the
        // sender value.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:" + System.nanoTime());
        // data alternates keys and values, and an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        // The step runs the main looper, which delivers the broadcast, and then starts whatever
        // the app requested in response.
        host.step();
    }

    /** Play services as on a device: it holds the permission to send to the app (and takes token requests as broadcasts). */
    private static void installPlayServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // requestedPermissions and requestedPermissionsFlags are parallel arrays, so the one SEND
        // permission is marked as granted.
        PackageInfo gms = new PackageInfo();
        gms.packageName = GMS;
        gms.versionCode = 11_000_000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = GMS;
        gms.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        packages.installPackage(gms);
    }

    /** Play services' answer to the app's token request: the token, sent back through the request's messenger. */
    private static void answerTokenRequest(AppHost host, String token) throws Exception {
        // The request is looked up again after the wait, so a timeout shows as the assertion
        // below, together with the intents sent so far.
        until(host, () -> tokenRequest(host) != null, 20000);
        Intent request = tokenRequest(host);
        assertNotNull("the app asked Play services for no token; sent " + host.sentToOtherApps(), request);
        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        // The reply's registration_id is the request's kid extra followed by the token.
        reply.putExtra("registration_id", request.getStringExtra("kid") + token);
        // Message.obtain takes a message from the pool; the reply intent rides in obj and goes
        // back through the Messenger that the request carried under google.messenger.
        Message message = Message.obtain();
        message.obj = reply;
        ((Messenger) request.getParcelableExtra("google.messenger")).send(message);
    }

    private static Intent tokenRequest(AppHost host) {
        // Scans every broadcast the application has sent so far, oldest first, and returns the
        // first token request addressed to GMS, or null.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.google.iid.TOKEN_REQUEST".equals(intent.getAction()) && GMS.equals(intent.getPackage())) {
                return intent;
            }
        }
        return null;
    }
}
