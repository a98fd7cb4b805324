/*
 * Drives the app's start-up load into each of its error paths through what the host's server
 * holds, and checks the dialog each path shows and what its buttons lead to. Each test writes
 * server data into a fresh temporary directory, where an app-info.json steers the update and
 * customized-app checks, while a rewritten app config drives the not-found case. runUntilDialog
 * steps the host until an alert is showing and messageOf reads its text. The last test instead
 * posts the bus's refresh and reload events and checks that the load runs again.
 */
package com.solrafen.norranex.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.TestNorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class StartErrorsTest {

    @Test
    public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // An iTunesVersion of 2.0, newer than the running app, is what brings up the update
        // dialog.
        Files.writeString(data.resolve("app-info.json"), "{\"iTunesVersion\":\"2.0\"}");
        try (AppHost host = new AppHost().startServer(null, data)) {
            host.launch();
            AlertDialog dialog = runUntilDialog(host);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.updateAvailableMessage), messageOf(dialog));
            // No: the load runs again without the update check and the app opens.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertNotNull("main screen not reached; now at " + host.current(), host.runUntil(TabBottomAppActivity.class, 30000));
        }
    }

    @Test
    public void theUpdateDialogsYesOpensTheStore() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.writeString(data.resolve("app-info.json"), "{\"iTunesVersion\":\"2.0\"}");
        try (AppHost host = new AppHost().startServer(null, data)) {
            host.launch();
            runUntilDialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // One step lets the click's work run, so the store intent has been sent before it is
            // read.
            host.step();
            assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(),
                    String.valueOf(host.sentToOtherApps().get(0).getData()));
        }
    }

    @Test
    public void aServerThatDoesNotHoldTheAppGivesTheRetryDialog() throws Exception {
        // The server holds app 2 only, so it answers the app's commands for app 1 with its error.
        JsonObject otherApp = JsonParser.parseString(Files.readString(AppHost.SERVER_CONFIG)).getAsJsonObject();
        // Copies the host's server config with only appDbId changed to 2 and writes it to a
        // temporary file handed to startServer.
        otherApp.addProperty("appDbId", 2);
        Path config = Files.createTempFile("app-config", ".json");
        Files.writeString(config, otherApp.toString());
        try (AppHost host = new AppHost().startServer(config)) {
            host.launch();
            AlertDialog dialog = runUntilDialog(host);
            assertEquals("App 1 is not found", messageOf(dialog));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retryButton),
                    String.valueOf(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
            // Retry once the server holds the app: the load runs again and the app opens.
            host.stopServer();
            // The server is restarted on its default config before Retry is clicked, so the
            // repeated load meets a server that holds app 1.
            host.startServer(null);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNotNull("main screen not reached; now at " + host.current(), host.runUntil(TabBottomAppActivity.class, 30000));
            // Version 2 shows the config came from the restarted server.
            assertEquals("2", NorranexApplication.getConfig().getAppVersion());
        }
    }

    /**
     * Robolectric builds CustomizableBuild as the application for this test only, so the loader
     * sees the customizable flag set.
     */
    @Test
    @Config(application = CustomizableBuild.class)
    public void aBlockedCustomizedAppGivesItsDialog() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // An inactive customized-app entry makes the load end in the expired-account dialog.
        Files.writeString(data.resolve("app-info.json"), "{\"customizedApp\":{\"id\":3,\"active\":false}}");
        try (AppHost host = new AppHost().startServer(null, data)) {
            host.launch();
            AlertDialog dialog = runUntilDialog(host);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invitedUserAccountExpired), messageOf(dialog));
        }
    }

    /** The app as a build with bool/customizableApp set: the loader factory reads it from the application's resources. */
    public static class CustomizableBuild extends TestNorranexApplication {
        /**
         * Created on first use and then returned on every call, so all callers see the same
         * wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Wraps the base assets, metrics and configuration; only the customizableApp
                // boolean is forced true, and every other id answers as the base resources would.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.customizableApp || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void theRefreshAndReloadEventsLoadTheAppAgain() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            host.launch();
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            for (Object event : new Object[]{new BusMessages.RefreshApplication(), new BusMessages.ReloadApplication()}) {
                // Taken before the event is posted, so a different module afterwards proves a new
                // load.
                NorranexAppModule loaded = NorranexApplication.getInstance().getAppModule();
                // Posted sticky, so a subscriber that registers after the post still receives the
                // event.
                EventBus.getDefault().postSticky(event);
                TabBottomAppActivity again = host.runUntil(TabBottomAppActivity.class, 30000);
                assertNotNull(event + ": main screen not back; now at " + host.current(), again);
                assertNotSame(event + ": same main screen", main, again);
                // The loader built a new app module: the load ran again.
                assertNotSame(event + ": app not loaded again", loaded, NorranexApplication.getInstance().getAppModule());
                // The next event is compared against the screen this one produced.
                main = again;
            }
        }
    }

    private static AlertDialog runUntilDialog(AppHost host) {
        // Bounded by wall-clock time rather than by a count of steps: 30 seconds in all, polling
        // every 50 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            host.step();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing androidx AlertDialog counts, because the latest dialog may be an
            // earlier one already dismissed, or another kind.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("no dialog; now at " + host.current());
    }

    private static String messageOf(AlertDialog dialog) {
        // Reads the alert's standard message view.
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
