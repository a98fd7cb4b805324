/*
 * Launches the app through the host and waits for the main tab activity, once with the host's
 * server running and once without it, telling the two cases apart by the app version in the loaded
 * config.
 */
package com.solrafen.norranex.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launchLoadsTheServersConfigAndOpensTheMainScreen() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            host.launch();
            // Runs the host until the main activity is current, within the 30000 bound; a null
            // result is reported with the activity the app stopped at.
            TabBottomAppActivity main = host.runUntil(TabBottomAppActivity.class, 30000);
            assertNotNull("main screen not reached; now at " + host.current(), main);
            // The server's config is version 2; the one the app ships is version 1.
            assertEquals("2", NorranexApplication.getConfig().getAppVersion());
        }
    }

    @Test
    public void withoutTheServerTheShippedConfigIsLoaded() {
        // No server is started on this host, so the launch has to fall back on the config the app
        // ships.
        try (AppHost host = new AppHost()) {
            host.launch();
            assertNotNull("main screen not reached; now at " + host.current(), host.runUntil(TabBottomAppActivity.class, 30000));
            assertEquals("1", NorranexApplication.getConfig().getAppVersion());
            // The app's localized texts keep their capitals.
            assertEquals("Update", Utils.getLocalString("okButtonNewVersionAppNotification", null));
        }
    }
}
