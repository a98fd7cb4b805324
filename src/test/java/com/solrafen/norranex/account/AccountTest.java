package com.solrafen.norranex.account;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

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

/** The account jobs through the app's screens against the server replacement (config account.json). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void aNewUserSignsUpLogsOutFailsWithAWrongPasswordAndLogsInToTheMembersTab() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        try (AppHost host = new AppHost().startServer(config("account.json"), data)) {
            TabBottomAppActivity main = start(host);
            assertNull(Screen.findTab(main.getWindow().getDecorView(), "Members"));

            tapTab(host, main, "Sign up");
            type(host, input(main, "in-su-name"), "Ann Lee");
            type(host, input(main, "in-su-email"), "ann@example.com");
            type(host, input(main, "in-su-password"), "secret1");
            tap(host, main, "btn-signup");
            main = reloaded(host, main);
            assertTabs(main, true);
            assertTrue(read(data, "users").contains("\"ann@example.com\""));

            tap(host, main, "btn-logout");
            main = reloaded(host, main);
            assertTabs(main, false);

            type(host, input(main, "in-login-email"), "ann@example.com");
            type(host, input(main, "in-login-password"), "wrong");
            ShadowToast.reset();
            tap(host, main, "btn-login");
            until(host, () -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals("Incorrect email or password", ShadowToast.getTextOfLatestToast());
            assertTabs(main, false);

            type(host, input(main, "in-login-password"), "secret1");
            tap(host, main, "btn-login");
            main = reloaded(host, main);
            assertTabs(main, true);
        }
    }

    /** A person's tap: the button takes no second tap within half a second of the last. */
    private static void tap(AppHost host, Activity main, String controlId) {
        until(host, () -> false, 600);
        control(main, controlId).performClick();
        host.step();
    }

    private static void assertTabs(Activity main, boolean member) {
        String screen = Screen.describe(main);
        assertEquals(screen, member, Screen.findTab(main.getWindow().getDecorView(), "Members") != null);
        assertEquals(screen, !member, Screen.findTab(main.getWindow().getDecorView(), "Sign in") != null);
        assertEquals(screen, !member, Screen.findTab(main.getWindow().getDecorView(), "Sign up") != null);
    }

    /** The app reloads for the user that logged in or out: a new main screen with its first page. */
    private static TabBottomAppActivity reloaded(AppHost host, Activity before) {
        until(host, () -> host.current() != before && host.current() instanceof TabBottomAppActivity
                && findAnyControl(host.current().getWindow().getDecorView()), 30000);
        assertTrue("the app did not reload; now at " + host.current(), host.current() != before);
        return (TabBottomAppActivity) host.current();
    }

    private static String read(Path data, String document) throws Exception {
        return new String(Files.readAllBytes(data.resolve(document + ".json")), StandardCharsets.UTF_8);
    }
}
