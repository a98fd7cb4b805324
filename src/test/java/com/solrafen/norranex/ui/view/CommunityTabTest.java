/*
 * Signs a user in through stored preferences, then on the Community tab posts a question and a
 * response through the ask dialog. It checks that both come back listed with the user's name and
 * end up in the server's community.json. The helpers match ids among shown views only, since the
 * question list and the question's detail page can both be in the hierarchy. rowText reads the
 * first list row or gives null, which the waits poll.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The Community tab from the start: a question and a response the user adds come back from the server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest {

    @Test
    public void aQuestionAndAResponseAddedInTheCommunityTabComeBackFromTheServer() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // The server's user record for id 7 supplies the name shown next to each post.
        Files.write(data.resolve("users.json"), "{\"7\":{\"name\":\"Ann\",\"email\":\"ann@example.com\"}}"
                .getBytes(StandardCharsets.UTF_8));
        // The user signed in on an earlier run: the app keeps them in its preferences.
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        user.setName("Ann");
        user.setUserType("user");
        // Stored before the host starts, so the app reads the user as signed in from its first
        // screen.
        LoginUtils.storeUserInfoToPreferences(PreferenceManager.getSharedPreferences("userInfo"), user, "");

        try (AppHost host = new AppHost().startServer(config("community-tab.json"), data)) {
            TabBottomAppActivity main = start(host);
            ask(host, main, "Does the invoice include parts?");
            ListView questions = shownList(main);
            // The new question appears only after the server round trip, so the first row is
            // polled.
            until(host, () -> rowText(questions, R.id.txt_question_item_text) != null, 10000);
            assertEquals("Does the invoice include parts?", rowText(questions, R.id.txt_question_item_text));
            assertEquals("Ann", rowText(questions, R.id.txt_question_item_user));

            // Opening the first question shows its detail page, where the same ask button posts a
            // response.
            questions.performItemClick(questions.getChildAt(0), 0, questions.getItemIdAtPosition(0));
            host.step();
            until(host, () -> shown(main, R.id.question) != null, 10000);
            assertEquals("Does the invoice include parts?", shown(main, R.id.question));
            ask(host, main, "Yes, at cost.");
            // shownList is looked up again because the detail page has its own list with the same
            // id.
            until(host, () -> rowText(shownList(main), R.id.txt_response_item_text) != null, 10000);
            assertEquals("Yes, at cost.", rowText(shownList(main), R.id.txt_response_item_text));
            assertEquals("Ann", rowText(shownList(main), R.id.txt_response_item_user));
            // The server writes posts to community.json in its data folder; finding both texts
            // there shows they were stored.
            String stored = new String(Files.readAllBytes(data.resolve("community.json")), StandardCharsets.UTF_8);
            assertTrue(stored, stored.contains("Does the invoice include parts?") && stored.contains("Yes, at cost."));
        }
    }

    /** Taps the page's ask/answer button, types into the dialog that opens and sends it. */
    private static void ask(AppHost host, TabBottomAppActivity main, String text) {
        View button = Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.button_question && v.isShown());
        assertNotNull("no ask button:\n" + Screen.describe(main), button);
        button.performClick();
        host.step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        ((EditText) dialog.findViewById(R.id.question)).setText(text);
        // btnYes sends the dialog's text, and one step lets the send start.
        dialog.findViewById(R.id.btnYes).performClick();
        host.step();
    }

    private static ListView shownList(TabBottomAppActivity main) {
        return (ListView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.list && v.isShown());
    }

    private static String rowText(ListView list, int id) {
        // Null while no row is laid out, so polling callers keep waiting.
        if (list == null || list.getChildCount() == 0) {
            return null;
        }
        TextView text = list.getChildAt(0).findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private static String shown(TabBottomAppActivity main, int id) {
        View view = Screen.find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
