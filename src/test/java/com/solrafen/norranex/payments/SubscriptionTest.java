/*
 * Starts the app on the subscribers config and opens the members tab without buying anything, then
 * checks that the subscription dialog appears, the members screen never shows and the free screen
 * stays.
 */
package com.solrafen.norranex.payments;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Fragment;
import android.view.View;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.fragments.IapSubscriptionsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase check, against the host's Play Store billing stand-in, where nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void aSubscriberOnlyTabStaysLockedAndOffersTheSubscriptionToAUserWhoBoughtNothing() throws Exception {
        try (AppHost host = new AppHost().startServer(config("subscribers.json"))) {
            TabBottomAppActivity main = start(host);
            View screen = main.getWindow().getDecorView();
            assertNotNull(findControl(screen, "lbl-free"));
            tapTab(host, main, "Members");
            // Waits for the dialog fragment to be added; the assertion after it checks again, so a
            // timeout fails with its own message.
            until(host, () -> subscriptionDialog(main) != null, 5000);
            assertNotNull("no subscription dialog", subscriptionDialog(main));
            assertNull(findControl(screen, "lbl-members"));
            assertNotNull(findControl(screen, "lbl-free"));
        }
    }

    /**
     * Looks the dialog up by the tag its class declares, in the activity's framework fragment
     * manager, so this is null until the dialog has been added.
     */
    private static Fragment subscriptionDialog(TabBottomAppActivity main) {
        return main.getFragmentManager().findFragmentByTag(IapSubscriptionsDialogFragment.TAG);
    }
}
