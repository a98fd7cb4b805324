/*
 * Walks a reminder through the whole app: it is added from the reminders page, given a name and a
 * time two minutes ahead, and saved. Its alarm is then checked, cancelled, rescheduled by a boot
 * broadcast and fired to bring up the alarm screen. The local tap and findText helpers find views
 * by their shown text; tap waits for the text and then steps the host, so each step runs only once
 * the screen from the step before is up.
 */
package com.solrafen.norranex.service.alarms;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.AddAlarmActivity;
import com.solrafen.norranex.ui.activities.AlarmActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;


/** Reminders from the start: one set minutes ahead is scheduled, scheduled again after a reboot, and rings its alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void aReminderSetMinutesAheadIsScheduledAgainAfterARebootAndShowsItsAlarmScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install, as normal permissions are.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        // Read through its shadow below to see what the app scheduled.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        try (AppHost host = new AppHost().startServer(config("reminders.json"))) {
            TabBottomAppActivity main = start(host);
            tap(host, main, "Reminders");

            // The reminders page puts its "add" item in the action bar.
            Menu menu = Screen.find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
            // The toolbar menu is filled after the page loads, so the add item has to be waited
            // for.
            until(host, () -> addItem(menu) != -1, 10000);
            int add = addItem(menu);
            assertTrue("no add item in the action bar:\n" + Screen.describe(main), add != -1);
            // Triggers the item as its action-bar tap would; one step then lets the add screen
            // start.
            menu.performIdentifierAction(add, 0);
            host.step();
            Activity adding = host.current();
            assertTrue("now at " + adding, adding instanceof AddAlarmActivity);
            EditText name = Screen.find(adding.getWindow().getDecorView(), EditText.class);
            name.setText("Call the client");
            // The time: two minutes ahead (the picker shows the next whole minute, which a slow run may pass).
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, 2);
            // The time button is told apart from other buttons by the colon in its label.
            View time = Screen.find(adding.getWindow().getDecorView(),
                    v -> v instanceof Button && ((Button) v).getText().toString().contains(":"));
            assertNotNull("no time button:\n" + Screen.describe(adding), time);
            time.performClick();
            host.step();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            tap(host, adding, "Save");

            // Back on the list, which shows the reminder, rung once at that time.
            assertTrue("now at " + host.current(), host.current() == main);
            until(host, () -> findText(main, "Call the client") != null, 5000);
            assertNotNull("not listed:\n" + Screen.describe(main), findText(main, "Call the client"));
            ShadowAlarmManager.ScheduledAlarm set = shadowOf(alarms).peekNextScheduledAlarm();
            assertNotNull("no alarm scheduled", set);
            long inMillis = set.getTriggerAtMs() - System.currentTimeMillis();
            // The picker keeps whole minutes only, so the trigger falls between one and two
            // minutes ahead: set at 10:15:40, the reminder aims at 10:17:40, the picker holds
            // 10:17, and the alarm is due at 10:17:00, 80 s from now.
            assertTrue(inMillis + " ms ahead", inMillis > 60_000 && inMillis <= 120_000);

            // A reboot drops the device's alarms; the boot broadcast has the app schedule its own again.
            alarms.cancel(set.operation);
            // Cancelling by the alarm's own PendingIntent leaves none scheduled, so any alarm
            // after the broadcast was set by the app.
            assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
            // Addressed to the app's package, so the app's own receivers get it.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            host.step();
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
            // The rescheduled alarm must keep the trigger time it had before the reboot.
            assertEquals(set.getTriggerAtMs(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

            // A minute later it rings: the alarm screen shows the reminder until it is dismissed.
            // (The app reads the wall clock, which the host cannot move: the alarm service rings it as its time comes.)
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            until(host, () -> host.current() instanceof AlarmActivity, 10000);
            Activity ringing = host.current();
            assertTrue("now at " + ringing, ringing instanceof AlarmActivity);
            assertNotNull(findText(ringing, "Call the client"));
            tap(host, ringing, "Dismiss");
            assertTrue("now at " + host.current(), host.current() == main);
        }
    }

    /**
     * Returns the id of the first menu item in group 1000, or -1 while the menu holds none.
     */
    private static int addItem(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 1000) {
                return menu.getItem(i).getItemId();
            }
        }
        return -1;
    }

    private static void tap(AppHost host, Activity activity, String text) {
        until(host, () -> findText(activity, text) != null, 10000);
        View view = findText(activity, text);
        assertNotNull("no \"" + text + "\":\n" + Screen.describe(activity), view);
        // The matched view is often a label inside a clickable row, so the click goes to the
        // nearest clickable ancestor; with none, the loop stops at the root view, which is clicked
        // instead.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Five steps give the click's follow-up work, such as starting or finishing an activity,
        // time to run before the caller checks the screen.
        for (int i = 0; i < 5; i++) {
            host.step();
        }
    }

    private static View findText(Activity activity, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too;
        // only shown TextViews count.
        return Screen.find(activity.getWindow().getDecorView(),
                v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
