/*
 * Drives two inputs end to end through their pick lists: each test opens the app against a local
 * server config, adds an entry through the list's form, picks that entry and checks what the input
 * then shows. Steps alternate between a UI action, host.step() to let queued work run, and
 * until(...) polling Screen.describe or a view until the expected text appears within the given
 * millisecond limit. The shared addCard fills the card form in one fixed order and is used both
 * from the empty input and from inside the open card list.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static com.solrafen.norranex.ui.view.advanced.list.AdvancedListTest.field;
import static com.solrafen.norranex.ui.view.advanced.list.AdvancedListTest.tap;
import static com.solrafen.norranex.ui.view.advanced.list.AdvancedListTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.STextInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The address input of address-input.json and the card input of card-input.json with their built-in lists of
 * saved addresses and cards (local data sources -4 and -6).
 */
@RunWith(RobolectricTestRunner.class)
public class ListInputsTest {

    @Test
    public void anAddressAddedToTheListIsPickedIntoTheInput() throws Exception {
        try (AppHost host = new AppHost().startServer(config("address-input.json"))) {
            TabBottomAppActivity main = start(host);
            // The click on the input opens its list; the list starts empty, so its empty message
            // is the sign that it is ready.
            control(main, "in-address").performClick();
            host.step();
            until(host, () -> Screen.describe(main).contains("No addresses yet"), 10000);

            tap(host, main, R.id.addToolbarButton);
            // The quoted field label shows that the add form has replaced the list.
            until(host, () -> Screen.describe(main).contains("\"Street\""), 10000);
            type(host, field(main, "Street"), "12 Oak St");
            type(host, field(main, "City"), "Springfield");
            type(host, field(main, "Zip code"), "12345");
            tapText(host, main, "Submit");
            until(host, () -> Screen.describe(main).contains("\"12 Oak St\""), 10000);

            // With one saved address, the first shown direct child of a RecyclerView is that
            // address's row.
            View row = Screen.find(main.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView && v.isShown());
            row.performClick();
            host.step();
            // The pick closes the list, so the input is awaited on screen again before its text is
            // read.
            until(host, () -> findControl(main.getWindow().getDecorView(), "in-address") != null, 10000);
            TextView address = (TextView) Screen.find(control(main, "in-address"), v -> v instanceof TextView);
            until(host, () -> address.getText().toString().contains("12 Oak St"), 10000);
            // The picked address comes back as street, city and zip joined by ", ".
            assertEquals("12 Oak St, Springfield, 12345", address.getText().toString());
        }
    }

    @Test
    public void aCardAddedThroughTheListIsPickedIntoTheInput() throws Exception {
        try (AppHost host = new AppHost().startServer(config("card-input.json"))) {
            TabBottomAppActivity main = start(host);
            // The card input shows its empty text on the page itself, and its own "Add card" leads
            // straight to the form without opening a list.
            until(host, () -> Screen.describe(main).contains("No card yet"), 10000);
            tapText(host, main, "Add card");
            addCard(host, main, "4242424242424242");
            // After the first card, the input shows the "My cards" entry and the new card masked
            // to its last four digits.
            until(host, () -> Screen.describe(main).contains("\"My cards\"")
                    && Screen.describe(main).contains("\"**** **** **** 4242\""), 10000);

            tapText(host, main, "My cards");
            // "My cards" disappearing tells that the list has opened over the input.
            until(host, () -> Screen.describe(main).contains("\"**** **** **** 4242\"")
                    && !Screen.describe(main).contains("\"My cards\""), 10000);
            tap(host, main, R.id.addToolbarButton);
            addCard(host, main, "5555555555554444");
            until(host, () -> Screen.describe(main).contains("\"**** **** **** 4444\""), 10000);

            // Finds the masked text of the second card, then climbs to the view that is a direct
            // child of the RecyclerView, so the click goes to the list row rather than to its
            // inner text.
            View row = Screen.find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                    && "**** **** **** 4444".contentEquals(((TextView) v).getText()));
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
            host.step();
            // Back on the input, the picked second card is the one shown.
            until(host, () -> Screen.describe(main).contains("\"My cards\"")
                    && Screen.describe(main).contains("\"**** **** **** 4444\""), 10000);
        }
    }

    /**
     * Waits for the form's "Card number" label, then fills number, month, year and CVC in that
     * order and submits; the caller waits for the result.
     */
    private static void addCard(AppHost host, Activity main, String number) {
        until(host, () -> Screen.describe(main).contains("\"Card number\""), 10000);
        type(host, field(main, "Card number"), number);
        type(host, field(main, "Month"), "12");
        type(host, field(main, "Year"), "2040");
        type(host, field(main, "CVC"), "123");
        tapText(host, main, "Submit");
    }
}
