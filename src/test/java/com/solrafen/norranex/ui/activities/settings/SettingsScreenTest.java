/*
 * Queues a form submission while the test server is stopped, then removes it from the settings
 * screen. It checks that the queue in the app's database is empty and that the remove item turns
 * off. unfinished() reads the queue directly through FormSubmitTaskHelper for the current app and
 * branch. The findText helper returns the clickable ancestor of a visible text.
 */
package com.solrafen.norranex.ui.activities.settings;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void removingUnfinishedSubmissionsEmptiesTheQueue() throws Exception {
        try (AppHost host = new AppHost().startServer(null)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-customer") != null, 10000);

            // A submission made while the server is away stays in the queue.
            host.stopServer();
            type(host, input(main, "in-customer"), "Ann");
            View submit = findText(main.getWindow().getDecorView(), "Submit work order");
            assertNotNull(Screen.describe(main), submit);
            submit.performClick();
            until(host, () -> unfinished() > 0, 10000);
            assertTrue("the submission was not queued", unfinished() > 0);

            Toolbar toolbar = Screen.find(main.getWindow().getDecorView(), Toolbar.class);
            toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
            host.step();
            assertTrue("settings not opened; now at " + host.current(), host.current() instanceof SettingsActivity);
            SettingsActivity settings = (SettingsActivity) host.current();
            View root = settings.getWindow().getDecorView();

            ListView list = Screen.find(root, ListView.class);
            assertNotNull(Screen.describe(settings), list);
            // row stays -1 if no item matches; when several match, the loop keeps the last one.
            int row = -1;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof RemoveUnfinishedSubmissionPreference) {
                    row = i;
                }
            }
            assertTrue("no remove-unfinished item:\n" + Screen.describe(settings), row >= 0);
            // The remove item must be enabled while something is queued; the same item is checked
            // again after removal, when it must be off.
            assertTrue("remove-unfinished is off with a queued submission",
                    ((RemoveUnfinishedSubmissionPreference) list.getItemAtPosition(row)).isEnabled());
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            host.step();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // The positive button confirms the removal; the queue is polled because the removal
            // may finish later.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(host, () -> unfinished() == 0, 10000);
            assertTrue("the queue is not empty", unfinished() == 0);
            assertFalse(((RemoveUnfinishedSubmissionPreference) list.getItemAtPosition(row)).isEnabled());
        }
    }

    private static int unfinished() {
        // A new helper per call, closed in finally, so every poll reads the database's current
        // rows.
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(NorranexApplication.getInstance());
        try {
            // Asks for the unfinished batch of this app and branch with 25 as the size argument;
            // callers only compare the count with zero.
            return helper.getUnfinishedBatch(NorranexApplication.getConfig().getAppDbId(),
                    NorranexApplication.getInstance().getAppModule().getAppLoadRequest().getBranch(), 25L).size();
        } catch (java.sql.SQLException e) {
            // Wrapped as unchecked so the call can sit inside the wait lambdas.
            throw new IllegalStateException(e);
        } finally {
            helper.close();
        }
    }

    private static View findText(View view, String text) {
        View found = Screen.find(view, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        // Climbs to the first clickable ancestor so performClick reaches the button; a missing
        // text stays null.
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found;
    }
}
