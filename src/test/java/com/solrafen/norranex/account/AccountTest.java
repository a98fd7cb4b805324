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
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.HttpURLConnection;
import java.net.URL;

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

    @Test
    public void theServersRefusalsEndInTheirMessages() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("users.json"), ("{\"nextId\":3,\"users\":["
                + "{\"id\":1,\"email\":\"new@example.com\",\"password\":\"pw\",\"userType\":\"member\",\"isActivated\":false},"
                + "{\"id\":2,\"email\":\"off@example.com\",\"password\":\"pw\",\"userType\":\"member\",\"isDisabled\":true}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("account.json"), data)) {
            TabBottomAppActivity main = start(host);

            // Not activated yet: the app offers to send the confirmation mail again.
            type(host, input(main, "in-login-email"), "new@example.com");
            type(host, input(main, "in-login-password"), "pw");
            tap(host, main, "btn-login");
            until(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
            AlertDialog notActivated = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(Screen.describe(main), notActivated);
            assertEquals("Your account is not activated yet. Please follow the link in the confirmation email.",
                    ((TextView) notActivated.findViewById(android.R.id.message)).getText().toString());
            notActivated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(host, () -> read(data, "mail").contains("new@example.com"), 10000);
            assertTrue(read(data, "mail").contains("Account confirmation"));

            assertEquals("Your user account has been disabled.", toastAfterTap(host, main, "in-login-email", "off@example.com", "btn-login"));

            openTab(host, main, "Sign up", "in-su-name");
            type(host, input(main, "in-su-name"), "Bob");
            type(host, input(main, "in-su-password"), "pw");
            assertEquals("User new@example.com already exists", toastAfterTap(host, main, "in-su-email", "new@example.com", "btn-signup"));
            assertEquals("Email bob.example.com is invalid", toastAfterTap(host, main, "in-su-email", "bob.example.com", "btn-signup"));
            assertTabs(main, false);
        }
    }

    @Test
    public void aUserAsksForAPasswordResetAndRemovesTheAccount() throws Exception {
        Path data = seededUser();
        try (AppHost host = new AppHost().startServer(config("account.json"), data)) {
            TabBottomAppActivity main = start(host);

            assertEquals("Instructions to reset your password have been emailed to you.",
                    toastAfterTap(host, main, "in-login-email", "ann@example.com", "btn-forgot"));
            assertTrue(read(data, "mail"), read(data, "mail").contains("Password reset"));

            main = logIn(host, main);
            // Removing the account deletes it on the server and leaves the app anonymous.
            tap(host, main, "btn-remove");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            main = reloaded(host, main);
            assertTabs(main, false);
            assertTrue(read(data, "users"), !read(data, "users").contains("ann@example.com"));
        }
    }

    @Test
    public void theSettingsShowTheUserAndUpdateTheProfile() throws Exception {
        Path data = seededUser();
        try (AppHost host = new AppHost().startServer(config("account.json"), data)) {
            TabBottomAppActivity main = logIn(host, start(host));

            Activity settings = openSettings(host, main);
            assertTrue(Screen.describe(settings), Screen.describe(settings).contains("Ann (ann@example.com)"));
            clickPreference(host, settings, "Edit profile");
            AlertDialog profile = (AlertDialog) ShadowDialog.getLatestDialog();
            Screen.find(profile.getWindow().getDecorView(), EditText.class).setText("Ann Lee");
            profile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(host, () -> "Your profile has been updated.".equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast());
            assertTrue(read(data, "users"), read(data, "users").contains("\"Ann Lee\""));
        }
    }

    @Test
    public void anOAuthSignInCompletesThroughTheCallbackUrlAndLogoutSignsOut() throws Exception {
        Path data = seededUser();
        try (AppHost host = new AppHost().startServer(config("account.json"), data)) {
            TabBottomAppActivity main = logIn(host, start(host));

            // The provider's page opens in the app's dialog; the device's browser follows its
            // redirect to the callback URL.
            tap(host, main, "btn-oauth");
            until(host, () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(com.norranex.work_order_invoice.R.id.oauth_web_view) != null, 10000);
            WebView web = ShadowDialog.getLatestDialog().findViewById(com.norranex.work_order_invoice.R.id.oauth_web_view);
            until(host, () -> shadowOf(web).getLastLoadedUrl() != null, 5000);
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            assertEquals(200, page.getResponseCode());
            String callback = page.getURL().toString();
            assertTrue(callback, callback.endsWith("/oauth/oauthSuccess"));
            shadowOf(web).getWebViewClient().onPageFinished(web, callback);
            main = reloaded(host, main);
            assertTabs(main, true);
            assertTrue(read(data, "oauth"), read(data, "oauth").contains("consumer-5"));
            assertTrue(read(data, "oauth"), read(data, "oauth").contains("\": true"));

            // Logging out of the OAuth consumer signs the device out at the server.
            tap(host, main, "btn-logout");
            main = reloaded(host, main);
            assertTabs(main, false);
            assertTrue(read(data, "oauth"), read(data, "oauth").contains("\"consumer-5\": {}"));
        }
    }

    private static Path seededUser() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("users.json"), ("{\"nextId\":2,\"users\":[{\"id\":1,\"email\":\"ann@example.com\","
                + "\"password\":\"pw\",\"name\":\"Ann\",\"userType\":\"member\",\"isActivated\":true}]}").getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static TabBottomAppActivity logIn(AppHost host, TabBottomAppActivity main) {
        type(host, input(main, "in-login-email"), "ann@example.com");
        type(host, input(main, "in-login-password"), "pw");
        tap(host, main, "btn-login");
        return reloaded(host, main);
    }

    private static String toastAfterTap(AppHost host, Activity main, String inputId, String text, String buttonId) {
        type(host, input(main, inputId), text);
        ShadowToast.reset();
        tap(host, main, buttonId);
        until(host, () -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Activity openSettings(AppHost host, Activity main) {
        shadowOf(main).clickMenuItem(com.norranex.work_order_invoice.R.id.menu_settings);
        host.step();
        Activity settings = host.current();
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        return settings;
    }

    private static void clickPreference(AppHost host, Activity settings, String title) {
        ListView list = Screen.find(settings.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                host.step();
                return;
            }
        }
        throw new AssertionError("no " + title + " in\n" + Screen.describe(settings));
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

    private static String read(Path data, String document) {
        try {
            Path file = data.resolve(document + ".json");
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
