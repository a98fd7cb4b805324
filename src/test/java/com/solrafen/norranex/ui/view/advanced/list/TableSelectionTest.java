/*
 * Seeds the server's data source with two work order rows, opens the selection list from the visit
 * form, ticks a row and saves through toolbar menu item 103, then checks the form's mapped inputs.
 * The second round reopens the list to check that the earlier pick is still ticked and that
 * ticking another row clears it, as a single selection keeps one row. checkbox() finds a row's
 * check box and row() writes one seed row as JSON.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static com.solrafen.norranex.ui.view.advanced.list.AdvancedListTest.rowOf;
import static com.solrafen.norranex.ui.view.advanced.list.AdvancedListTest.tapInRow;
import static com.solrafen.norranex.ui.view.advanced.list.AdvancedListTest.tapText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** A table selection of table-selection.json: a work order picked in its list fills the visit form's inputs. */
@RunWith(RobolectricTestRunner.class)
public class TableSelectionTest {

    @Test
    public void thePickedOrderFillsTheMappedInputs() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        // The seed file holds nextKey 3, one past the two keys used, and marks both rows as not
        // deleted.
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + row(1, "Ann", "Roof") + "," + row(2, "Bob", "Door") + "]}").getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("table-selection.json"), data)) {
            TabBottomAppActivity main = start(host);
            tapText(host, main, "Pick order");
            until(host, () -> Screen.describe(main).contains("\"Bob\""), 10000);
            // Ticks the check box inside the second seeded row.
            tapInRow(host, main, "Bob", R.id.checkbox);
            // The list's "Save" in the action bar hands the picked row back to the form.
            Menu menu = Screen.find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
            assertNotNull("no Save:\n" + Screen.describe(main), menu.findItem(103));
            // Triggers the menu item directly rather than clicking a toolbar view; host.step()
            // then lets the form receive the pick.
            menu.performIdentifierAction(103, 0);
            host.step();
            // The customer and description inputs take the picked row's customer and description
            // fields.
            waitFor(host, main, "in-customer", "Bob");
            waitFor(host, main, "in-description", "Door");

            // Opened again, the list shows the earlier pick; a single selection takes one row, the new one.
            tapText(host, main, "Pick order");
            until(host, () -> Screen.describe(main).contains("\"Ann\""), 10000);
            // The earlier pick is restored as checked when the list reopens.
            assertTrue(Screen.describe(main), checkbox(main, "Bob").isChecked());
            tapInRow(host, main, "Ann", R.id.checkbox);
            assertTrue(Screen.describe(main), checkbox(main, "Ann").isChecked() && !checkbox(main, "Bob").isChecked());
            Screen.find(main.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(103, 0);
            host.step();
            waitFor(host, main, "in-customer", "Ann");
            waitFor(host, main, "in-description", "Roof");
        }
    }

    private static CompoundButton checkbox(Activity main, String text) {
        // Searches only inside the row holding the given text, so each row's box is checked on its
        // own.
        return (CompoundButton) Screen.find(rowOf(main, text), v -> v.getId() == R.id.checkbox);
    }

    private static String row(int key, String customer, String description) {
        // Builds one seed row in the server's row format, with the key written as a string like
        // the other fields.
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"description\":\""
                + description + "\",\"norranex_is_deleted\":\"False\"}";
    }
}
