/*
 * Exercises offline mode against a local server set up from the offline-preload config. The first
 * test serves one data source row and turns the app offline with the button. It then checks that
 * the row still shows on the Orders tab after the server stops, and switches back online from the
 * menu. The second test opens a data source that asks for a sign-in, cancels the sign-in and
 * expects the load to end with its success message. Offline state is read from
 * DataPreloadManager's single instance.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The offline button copies the data sources and switches the app offline; the menu switches it back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    @Test
    public void preloadedRowsShowOfflineAndTheMenuSwitchesBackOnline() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // Data source 1 holds one row with primary key 1. Its customer text is what the Orders
        // check looks for later.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":2,\"owners\":{},\"rows\":[{\"norranex_primary_key\":1,"
                + "\"customer\":\"Ann\",\"description\":\"Roof\",\"hours\":2,\"due\":\"2024-01-01T00:00:00Z\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("offline-preload.json"), data)) {
            TabBottomAppActivity main = start(host);
            // The button is searched for inside the control with id btn-offline, and it must start
            // unchecked, that is, online.
            SOfflineButtonProgressView.OfflineButtonView button = (SOfflineButtonProgressView.OfflineButtonView)
                    Screen.find(control(main, "btn-offline"), v -> v instanceof SOfflineButtonProgressView.OfflineButtonView);
            assertNotNull("no offline button:\n" + Screen.describe(main), button);
            assertFalse(button.isChecked());

            button.performClick();
            // The wait covers the copying of the data sources. If offline never turns on, the
            // message carries the latest toast.
            until(host, () -> DataPreloadManager.getInstance().isOffline(), 10000);
            assertTrue("not offline: " + ShadowToast.getTextOfLatestToast(), DataPreloadManager.getInstance().isOffline());
            assertTrue("the button does not show offline", button.isChecked());

            // With the server gone, the copied rows still show.
            host.stopServer();
            // Screen.describe quotes each text, so the row's customer appears in quotes.
            tapTab(host, main, "Orders");
            until(host, () -> Screen.describe(main).contains("\"Ann\""), 10000);
            assertTrue(Screen.describe(main), Screen.describe(main).contains("\"Ann\""));

            // The menu's offline item switches back online.
            shadowOf(main).clickMenuItem(R.id.menu_offline);
            // Stepping lets the menu action run before offline state is read again.
            host.step();
            assertFalse(DataPreloadManager.getInstance().isOffline());
        }
    }

    @Test
    public void aSignInClosedByTheUserSkipsItsDataSourceAndTheLoadEnds() throws Exception {
        try (AppHost host = new AppHost().startServer(config("offline-preload.json"))) {
            TabBottomAppActivity main = start(host);
            // The prices control starts a load of a data source that needs a sign-in.
            control(main, "btn-prices").performClick();

            // The web service's data source asks the user to sign in first; the user closes the sign-in.
            until(host, () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view) != null, 10000);
            assertNotNull("no sign-in", ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view));
            // Cancelling the dialog stands for the user closing the sign-in.
            ShadowDialog.getLatestDialog().cancel();
            until(host, () -> ShadowToast.getTextOfLatestToast() != null, 10000);
            // Even with the signed-in source skipped, the load ends with its success toast.
            assertEquals("Data loading has finished successfully.", ShadowToast.getTextOfLatestToast());
        }
    }
}
