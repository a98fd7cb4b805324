/*
 * Robolectric tests of favorites and the shopping cart, run through the app as it starts against a
 * local test server. The favorites test seeds two customer rows, favors one row and follows it
 * into the Favorites tab and back out again. The cart test seeds one member user and two products,
 * logs in, adds both products to the cart and removes one. The lookups go through row, inRow and
 * tapInRow, which find a RecyclerView child by its text and then a labeled control inside it.
 * Toasts are read through ShadowToast and reset between steps, so each wait sees only the new one.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Favorites (favorites.json) and the shopping cart of the work-order list, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAndCartTest {

    @Test
    public void anOrderMadeFavoriteIsListedInTheFavoritesAndLeavesThemWhenUnfavored() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // nextKey is one past the two seeded keys.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + row(1, "Ann") + "," + row(2, "Bob") + "]}").getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("favorites.json"), data)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> Screen.describe(main).contains("\"Bob\""), 10000);
            tapInRow(host, main, "Bob", "Favorite");
            // Added: the row's button turns to its remove title.
            until(host, () -> inRow(main, "Bob", "Unfavorite") != null, 10000);
            assertEquals("The item was added to your favorites.", ShadowToast.getTextOfLatestToast());

            tapTab(host, main, "Favorites");
            until(host, () -> Screen.describe(main).contains("\"Bob\""), 10000);
            String favorites = Screen.describe(main);
            // The Favorites tab lists only the favored row, so Ann must be absent.
            assertTrue(favorites, favorites.contains("\"Bob\"") && !favorites.contains("\"Ann\""));

            tapTab(host, main, "Orders");
            until(host, () -> inRow(main, "Bob", "Unfavorite") != null, 10000);
            tapInRow(host, main, "Bob", "Unfavorite");
            until(host, () -> inRow(main, "Bob", "Favorite") != null, 10000);
            tapTab(host, main, "Favorites");
            // After unfavoring, the tab falls back to its empty message.
            until(host, () -> Screen.describe(main).contains("No favorites yet"), 10000);
            assertTrue(Screen.describe(main), !Screen.describe(main).contains("\"Bob\""));
        }
    }

    @Test
    public void productsAddedToTheCartAreShownInItAndRemoved() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // A single activated member user, whose email and password the login step types.
        Files.write(data.resolve("users.json"), ("{\"nextId\":2,\"users\":[{\"id\":1,\"email\":\"ann@example.com\","
                + "\"password\":\"pw\",\"name\":\"Ann\",\"userType\":\"member\",\"isActivated\":true}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + product(1, "Gloves", "4.50") + "," + product(2, "Hammer", "12.00") + "]}").getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("cart.json"), data)) {
            TabBottomAppActivity first = start(host);
            type(host, input(first, "in-login-email"), "ann@example.com");
            type(host, input(first, "in-login-password"), "pw");
            control(first, "btn-login").performClick();
            // Login replaces the first activity, so the wait ends only on a new
            // TabBottomAppActivity that already lists Hammer; the longer limit covers login and
            // the first fetch.
            until(host, () -> host.current() != first && host.current() instanceof TabBottomAppActivity
                    && Screen.describe(host.current()).contains("\"Hammer\""), 30000);
            TabBottomAppActivity main = (TabBottomAppActivity) host.current();
            // Cleared so the wait below ends on the toast this tap raises and not on an earlier
            // one.
            ShadowToast.reset();
            tapInRow(host, main, "Hammer", "Add to cart");
            until(host, () -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals("This item will be added to your shopping cart.", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            tapInRow(host, main, "Gloves", "Add to cart");
            until(host, () -> ShadowToast.getTextOfLatestToast() != null, 10000);

            // The cart shows both with their subtotal.
            tapTab(host, main, "Cart");
            until(host, () -> findText(main, "Open cart") != null, 10000);
            // The Cart tab first shows an Open cart entry, and the cart's rows appear only after
            // it is tapped.
            findText(main, "Open cart").performClick();
            host.step();
            until(host, () -> Screen.describe(main).contains("\"Hammer\"") && Screen.describe(main).contains("\"Gloves\""), 10000);
            TextView subtotal = (TextView) Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.subtotalPrice);
            // 12.00 + 4.50 = 16.50, shown with a dollar sign and two decimals.
            until(host, () -> subtotal.getText().toString().equals("$16.50"), 10000);
            assertTrue(Screen.describe(main), subtotal.getText().toString().equals("$16.50"));

            // Removed from the cart: the row goes, the subtotal follows.
            Screen.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.editToolbarButton && v.isShown()).performClick();
            host.step();
            // Hammer's delete button, shown once edit mode is on.
            View delete = Screen.find(row(main, "Hammer"), v -> v.getId() == R.id.delete_button && v.isShown());
            assertNotNull(Screen.describe(main), delete);
            delete.performClick();
            // Removing Hammer leaves Gloves, so the subtotal falls from 16.50 to 4.50.
            until(host, () -> !Screen.describe(main).contains("\"Hammer\"") && subtotal.getText().toString().equals("$4.50"), 10000);
            String cart = Screen.describe(main);
            assertTrue(cart, !cart.contains("\"Hammer\"") && cart.contains("\"Gloves\"") && subtotal.getText().toString().equals("$4.50"));
        }
    }

    private static String product(int key, String name, String price) {
        return "{\"norranex_primary_key\":\"" + key + "\",\"name\":\"" + name + "\",\"price\":\"" + price + "\",\"norranex_is_deleted\":\"False\"}";
    }

    /** The list's row that shows the text. */
    private static View row(Activity main, String rowText) {
        // Returns null when no shown row has the text, and inRow passes that null on so that waits
        // can poll it.
        return Screen.find(main.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView && v.isShown()
                && Screen.find(v, t -> t instanceof TextView && rowText.contentEquals(((TextView) t).getText())) != null);
    }

    /** The view with the text in the list's row that shows the row text. */
    private static View inRow(Activity main, String rowText, String text) {
        View cell = row(main, rowText);
        return cell == null ? null : Screen.find(cell, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    private static View findText(Activity main, String text) {
        return Screen.find(main.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the button with the text in the list's row that shows the row text. */
    private static void tapInRow(AppHost host, Activity main, String rowText, String text) {
        View button = inRow(main, rowText, text);
        assertNotNull("no " + text + " in row " + rowText + ":\n" + Screen.describe(main), button);
        // The matched text may be a label inside the button, so the climb stops at the first
        // clickable ancestor.
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        host.step();
    }

    /**
     * Rows carry only a key and a customer, which is all the favorites list shows.
     */
    private static String row(int key, String customer) {
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"norranex_is_deleted\":\"False\"}";
    }
}
