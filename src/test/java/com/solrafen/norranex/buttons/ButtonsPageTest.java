/*
 * Starts the app against a local server serving a buttons page, registers fake receiving apps on
 * the shadow package manager with installApp, then taps controls by id and reads back what the
 * host recorded as sent to other apps, filtered by action through sent. Every test first waits for
 * the form's defaults, because text typed earlier is overwritten by them and a tab tapped earlier
 * is lost. tap clicks and then steps the host, so a button's work has run before the assertions
 * read its result. Each button ignores a second tap within half a second, so tests sleep 600 ms
 * before tapping the same button again.
 */
package com.solrafen.norranex.buttons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solrafen.norranex.host.Pages.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SWebView;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Buttons of a page, through the app as it starts: each sends its intent to the phone's apps, filled from the form. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsPageTest {

    @Test
    public void callTextEmailContactAndDirectionsButtonsSendTheirIntentsWithTheFormsValues() throws Exception {
        // Try-with-resources closes the host even when an assertion fails, so one failing test
        // does not leave its server running for the next.
        try (AppHost host = new AppHost().startServer(config("buttons-page.json"))) {
            // Each fake app's filter matches one button's intent: dial by the tel scheme, sendto
            // by the smsto and mailto schemes, insert by the contacts MIME type, and view by the
            // http scheme.
            installApp("dialer", Intent.ACTION_DIAL, "tel", null);
            installApp("messages", Intent.ACTION_SENDTO, "smsto", null);
            installApp("mail", Intent.ACTION_SENDTO, "mailto", null);
            installApp("contacts", Intent.ACTION_INSERT, null, ContactsContract.Contacts.CONTENT_TYPE);
            installApp("maps", Intent.ACTION_VIEW, "http", null);
            TabBottomAppActivity main = start(host);
            // The page has computed its defaults: what is typed from now on is kept.
            waitFor(host, main, "name", "Ann Lee");

            // Directions with no address to go to: the user is told, nothing is sent.
            tap(host, main, "b-dir");
            assertEquals("No location to get directions to.", ShadowToast.getTextOfLatestToast());
            // sent keeps only intents whose action equals the one given, so an empty list means no
            // view intent was recorded at all.
            assertTrue(sent(host, Intent.ACTION_VIEW).isEmpty());

            // These five values are what the call, text, email, contact and directions buttons
            // read from the form below.
            type(host, input(main, "phone"), "5551234567");
            type(host, input(main, "email"), "ann@example.com");
            type(host, input(main, "note"), "Leak fixed");
            type(host, input(main, "address"), "1 Main St, Springfield");
            type(host, input(main, "company"), "Acme");

            // Four different buttons are tapped with no pause, since the half-second limit applies
            // per button and only directions was tapped before.
            tap(host, main, "b-call");
            tap(host, main, "b-sms");
            tap(host, main, "b-email");
            tap(host, main, "b-contact");
            // A button takes a second tap only half a second after its first.
            Thread.sleep(600);
            tap(host, main, "b-dir");

            List<Intent> sent = new ArrayList<>();
            // Intents addressed to the Play services package are not produced by the buttons; left
            // in, they would shift the indexes the assertions below rely on.
            for (Intent intent : host.sentToOtherApps()) {
                if (!"com.google.android.gms".equals(intent.getPackage())) {
                    sent.add(intent);
                }
            }
            // The failure message carries the whole list and the latest toast, so a missing intent
            // shows either what was sent instead or the message the app gave.
            assertEquals(sent + " " + ShadowToast.getTextOfLatestToast(), 5, sent.size());
            // Indexes follow tap order: call, text, email, contact, directions.
            assertEquals(Intent.ACTION_DIAL, sent.get(0).getAction());
            // The number as the form keeps it, formatted as typed.
            assertEquals("tel", sent.get(0).getScheme());
            // getSchemeSpecificPart drops the tel scheme; ten typed digits come back grouped as
            // the form formats them, in parentheses and with a dash.
            assertEquals("(555) 123-4567", sent.get(0).getData().getSchemeSpecificPart());

            assertEquals(Intent.ACTION_SENDTO, sent.get(1).getAction());
            assertEquals("smsto", sent.get(1).getScheme());
            assertEquals("(555) 123-4567", sent.get(1).getData().getSchemeSpecificPart());
            // The message body is fixed text that comes from the page config, not from a form
            // input.
            assertEquals("On my way", sent.get(1).getStringExtra("sms_body"));

            // The mailto URI carries no recipient; the address travels in EXTRA_EMAIL as a
            // one-element array.
            assertEquals("mailto:", sent.get(2).getDataString());
            assertArrayEquals(new String[]{"ann@example.com"}, sent.get(2).getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Work order", sent.get(2).getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Leak fixed", sent.get(2).getStringExtra(Intent.EXTRA_TEXT));

            Intent contact = sent.get(3);
            assertEquals(Intent.ACTION_INSERT, contact.getAction());
            assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
            assertEquals("(555) 123-4567", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
            assertEquals("ann@example.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
            assertEquals("1 Main St, Springfield", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
            assertEquals("Acme", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

            assertEquals(Intent.ACTION_VIEW, sent.get(4).getAction());
            // Only the end of the URL is checked: the daddr parameter carries the address
            // percent-encoded, spaces becoming %20 and the comma %2C.
            assertTrue(sent.get(4).getDataString(), sent.get(4).getDataString().endsWith("daddr=1%20Main%20St%2C%20Springfield"));
        }
    }

    @Test
    public void socialPostsGoToTheirAppsOrSayItIsMissingAndShareSendsTheSharedValues() throws Exception {
        try (AppHost host = new AppHost().startServer(config("buttons-page.json"))) {
            // The fifth argument sets the app's package name, because the post intent is asserted
            // to be addressed to that package; the second app accepts chooser intents for the
            // share button.
            installApp("twitter", Intent.ACTION_SEND, null, "text/plain", "com.twitter.android");
            installApp("share", Intent.ACTION_CHOOSER, null, null);
            TabBottomAppActivity main = start(host);
            // The first page has its defaults (a tap on a tab before that is lost).
            waitFor(host, main, "name", "Ann Lee");
            openTab(host, main, "More", "post");

            type(host, input(main, "post"), "New pump installed");
            tap(host, main, "b-tw");
            // No app is registered for this button, so it only shows a toast, and exactly one send
            // intent is expected from the two taps.
            tap(host, main, "b-fb");
            assertEquals("The Facebook app is not installed.", ShadowToast.getTextOfLatestToast());
            List<Intent> posts = sent(host, Intent.ACTION_SEND);
            assertEquals(host.sentToOtherApps().toString(), 1, posts.size());
            Intent tweet = posts.get(0);
            assertEquals(Intent.ACTION_SEND, tweet.getAction());
            assertEquals("com.twitter.android", tweet.getPackage());
            assertEquals("New pump installed", tweet.getStringExtra(Intent.EXTRA_TEXT));

            // Share lists the shared inputs' values and sends them with the button's message.
            type(host, input(main, "item"), "Pump P-200");
            tap(host, main, "b-share");
            // Share opens a separate list activity, which appears asynchronously, so the test
            // polls for it for up to ten seconds.
            until(host, () -> host.current() instanceof com.solrafen.norranex.ui.activities.ShareInputListActivity, 10000);
            Activity list = host.current();
            assertTrue("share list not shown: " + list, list instanceof com.solrafen.norranex.ui.activities.ShareInputListActivity);
            // Clicking the list's menu item with id 1 is expected to produce the chooser intent
            // read below; host.step lets that run first.
            shadowOf(list).clickMenuItem(1);
            host.step();
            Intent chooser = sent(host, Intent.ACTION_CHOOSER).get(0);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual send intent in EXTRA_INTENT, so the recipient, subject
            // and text are read from the inner intent.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertArrayEquals(new String[]{"office@example.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Order", share.getStringExtra(Intent.EXTRA_SUBJECT));
            // The text is the button's configured message, followed by each shared input's value
            // on its own line.
            assertEquals("Order details\nPump P-200", share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void clearEmptiesTheFormAndResetPutsBackItsDefaults() throws Exception {
        try (AppHost host = new AppHost().startServer(config("buttons-page.json"))) {
            TabBottomAppActivity main = start(host);
            // The first page has its defaults (a tap on a tab before that is lost).
            waitFor(host, main, "name", "Ann Lee");
            // tapTab only switches tabs, so the next line waits for the More page's own default
            // before typing.
            tapTab(host, main, "More");
            waitFor(host, main, "who", "Ann");
            type(host, input(main, "who"), "Bob");
            type(host, input(main, "item"), "Valve");

            // Clear empties every input, including inputs that were filled by a default.
            tap(host, main, "b-clear");
            assertEquals("", shown(main, "who"));
            assertEquals("", shown(main, "item"));

            type(host, input(main, "who"), "Carl");
            type(host, input(main, "item"), "Hose");
            // Reset gives the first input its default again after a delay, hence the poll, while
            // the second input has no default and stays empty.
            tap(host, main, "b-reset");
            until(host, () -> "Ann".equals(shown(main, "who")), 5000);
            assertEquals("Ann", shown(main, "who"));
            assertEquals("", shown(main, "item"));
        }
    }

    @Test
    public void theBrowserButtonAsksForCookiesOnceThenOpensItsPage() throws Exception {
        try (AppHost host = new AppHost().startServer(config("buttons-page.json"))) {
            TabBottomAppActivity main = start(host);
            waitFor(host, main, "name", "Ann Lee");
            tapTab(host, main, "More");
            // The lookup is wrapped in a supplier so that each call searches the window again; the
            // button appears only after the form loads and must be visible with the exact text
            // Web.
            java.util.function.Supplier<View> webButton = () -> Screen.find(main.getWindow().getDecorView(), v -> v instanceof SView
                    && v.isShown() && v instanceof TextView && "Web".contentEquals(((TextView) v).getText()));
            // The page is built once its form has loaded.
            until(host, () -> webButton.get() != null, 10000);
            View web = webButton.get();
            assertNotNull("no Web button:\n" + Screen.describe(main), web);

            // Declined: the page stays.
            web.performClick();
            host.step();
            AlertDialog cookies = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no cookie question on\n" + Screen.describe(host.current()), cookies);
            assertEquals("This app uses cookies. Do you accept cookies?", ((TextView) cookies.findViewById(android.R.id.message)).getText().toString());
            cookies.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.step();
            // After a refusal no WebView exists anywhere in the main window.
            assertNull(Screen.find(main.getWindow().getDecorView(), v -> v instanceof WebView));

            // Waiting out the half-second limit; without this sleep the second click would be
            // ignored.
            Thread.sleep(600);
            web.performClick();
            host.step();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The page may open in another activity, so the search runs on whatever activity is
            // current and polls until a visible SWebView is found.
            until(host, () -> Screen.find(host.current().getWindow().getDecorView(), v -> v instanceof SWebView && v.isShown()) != null, 10000);
            WebView page = (WebView) Screen.find(host.current().getWindow().getDecorView(), v -> v instanceof WebView);
            assertNotNull("no web page:\n" + Screen.describe(host.current()), page);
            until(host, () -> shadowOf(page).getLastLoadedUrl() != null, 5000);
            // The expected URL is the local test server's address followed by the button's path.
            assertEquals("http://127.0.0.1:8080/app-info", shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void emailPhotoMailsThePhotoPickedFromTheLibrary() throws Exception {
        try (AppHost host = new AppHost().startServer(config("buttons-page.json"))) {
            // A fake picker that accepts pick intents for any image type.
            installApp("gallery", Intent.ACTION_PICK, null, "image/*");
            TabBottomAppActivity main = start(host);
            waitFor(host, main, "name", "Ann Lee");

            tap(host, main, "b-photo");
            AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no choice of photo source", sources);
            // The library option is found by its label rather than by position; it stays -1 if no
            // label matches, and if several match the last one wins.
            int library = -1;
            for (int i = 0; i < sources.getListView().getAdapter().getCount(); i++) {
                if ("Choose from library".equals(sources.getListView().getAdapter().getItem(i).toString())) {
                    library = i;
                }
            }
            assertTrue("no library option", library >= 0);
            shadowOf(sources).clickOnItem(library);
            host.step();

            Intent pick = sent(host, Intent.ACTION_PICK).get(0);
            Uri photo = Uri.parse("content://media/external/images/media/5");
            // host.answer hands the main activity a successful result holding the photo URI, as if
            // the picker had returned it.
            host.answer(main, pick, Activity.RESULT_OK, new Intent().setData(photo));

            // The picked photo leads to a chooser whose inner send intent carries the photo as
            // EXTRA_STREAM.
            Intent chooser = sent(host, Intent.ACTION_CHOOSER).get(0);
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertArrayEquals(new String[]{"office@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Site photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    /** The intents of this action sent to the phone's apps. */
    private static List<Intent> sent(AppHost host, String action) {
        // Intents keep the order in which the host recorded them; an intent with a null action
        // never matches, because the call is action.equals and not the reverse.
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : host.sentToOtherApps()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static void tap(AppHost host, Activity main, String controlId) {
        // control looks the view up by its control id, and host.step runs the work queued by the
        // click before returning.
        control(main, controlId).performClick();
        host.step();
    }

    /** An app on the phone that takes the intents of this action (and scheme or type). */
    private static void installApp(String name, String action, String scheme, String type, String... packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(packageName.length > 0 ? packageName[0] : "phone." + name, "phone." + name + ".Main");
        // Registering only if absent lets the same name be installed again without creating a
        // second component.
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // The default category is required, because the platform's implicit activity resolution
        // only matches filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The checked MIME type exception is rethrown unchecked so callers need no throws
                // clause; it arises only when the type string is malformed.
                throw new IllegalArgumentException(e);
            }
        }
        pm.addIntentFilterForActivity(app, filter);
    }
}
