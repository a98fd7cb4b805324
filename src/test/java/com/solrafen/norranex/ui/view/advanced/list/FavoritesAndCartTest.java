package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Before;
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

    /** Each test is a fresh app process: the singletons that hold the last test's databases go. */
    @Before
    public void newProcess() throws Exception {
        setStatic(DataSourceManager.class, "instance", null);
        setStatic(com.solrafen.norranex.database.orm.ShadowDataSourceHelper.class, "helper", null);
        setStatic(com.solrafen.norranex.database.orm.ShadowDataSourceHelper.class, "usageCounter", new java.util.concurrent.atomic.AtomicInteger(0));
        setStatic(com.solrafen.norranex.database.orm.PendingQueryHelper.class, "helper", null);
        setStatic(com.solrafen.norranex.database.orm.PendingQueryHelper.class, "usageCounter", new java.util.concurrent.atomic.AtomicInteger(0));
    }

    @Test
    public void anOrderMadeFavoriteIsListedInTheFavoritesAndLeavesThemWhenUnfavored() throws Exception {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":3,\"owners\":{},\"rows\":["
                + row(1, "Ann") + "," + row(2, "Bob") + "]}").getBytes(StandardCharsets.UTF_8));
        try (AppHost host = new AppHost().startServer(config("favorites.json"), data)) {
            TabBottomAppActivity main = start(host);
            until(host, () -> Screen.describe(main).contains("\"Bob\""), 10000);
            System.out.println("ORDERS " + Screen.describe(main));
            tapInRow(host, main, "Bob", "Favorite");
            until(host, () -> ShadowToast.getTextOfLatestToast() != null, 10000);
            System.out.println("ADDED " + ShadowToast.getTextOfLatestToast() + Screen.describe(main));
            until(host, () -> inRow(main, "Bob", "Unfavorite") != null, 10000);

            tapTab(host, main, "Favorites");
            until(host, () -> Screen.describe(main).contains("\"Bob\""), 10000);
            System.out.println("FAVS " + Screen.describe(main));
            String favorites = Screen.describe(main);
            assertTrue(favorites, favorites.contains("\"Bob\"") && !favorites.contains("\"Ann\""));

            tapTab(host, main, "Orders");
            until(host, () -> inRow(main, "Bob", "Unfavorite") != null, 10000);
            tapInRow(host, main, "Bob", "Unfavorite");
            until(host, () -> inRow(main, "Bob", "Favorite") != null, 10000);
            System.out.println("REMOVED " + Screen.describe(main));
            tapTab(host, main, "Favorites");
            until(host, () -> Screen.describe(main).contains("No favorites yet"), 10000);
            System.out.println("FAVS2 " + Screen.describe(main));
            assertTrue(Screen.describe(main), !Screen.describe(main).contains("\"Bob\""));
        }
    }

    /** The view with the text in the list's row that shows the row text. */
    private static View inRow(Activity main, String rowText, String text) {
        View cell = Screen.find(main.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView && v.isShown()
                && Screen.find(v, t -> t instanceof TextView && rowText.contentEquals(((TextView) t).getText())) != null);
        return cell == null ? null : Screen.find(cell, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the button with the text in the list's row that shows the row text. */
    private static void tapInRow(AppHost host, Activity main, String rowText, String text) {
        View button = inRow(main, rowText, text);
        assertNotNull("no " + text + " in row " + rowText + ":\n" + Screen.describe(main), button);
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        host.step();
    }

    private static String row(int key, String customer) {
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"norranex_is_deleted\":\"False\"}";
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
