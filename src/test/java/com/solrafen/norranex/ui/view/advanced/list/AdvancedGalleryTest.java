/*
 * Robolectric tests that start the app against a local test server seeded with three work-order
 * rows, open each gallery tab and check its layout, images and navigation. Each test writes the
 * data source file with seed and row, then runs inside a try-with-resources host. The grid test
 * first uploads a PNG for each row with putPhotos, so the image cells have files to load. Helpers
 * poll with until, find cells and texts by exact text (cellOf, shows), and act either through
 * synthesized touch events (drag) or by posting to the server directly (addOnServer).
 */
package com.solrafen.norranex.ui.view.advanced.list;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SImageView;
import com.solrafen.norranex.ui.view.advanced.list.view.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** The galleries of a page (grid, split screen, horizontal strip) over the server's work orders. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedGalleryTest {

    @Test
    public void theGridAndTheStripShowTheRowsImagesAndTitlesAndATapOpensTheDetail() throws Exception {
        // Try-with-resources closes the host even when an assertion inside fails.
        try (AppHost host = new AppHost().startServer(config("orders-browse.json"), seed())) {
            // Stores order1.png to order3.png, the files that the seeded rows' photo fields point
            // at.
            putPhotos();
            TabBottomAppActivity main = start(host);

            openTab(host, main, "Grid", "gallery-grid");
            // Images bind later than the text, so the wait polls until the first three cells have
            // a drawable; the assert repeats the check so a failure carries the screen's
            // description.
            until(host, () -> photosShown(main, 3), 10000);
            assertTrue(Screen.describe(main), photosShown(main, 3));
            // Two columns: Ann and Bob side by side, Cyd under Ann.
            View ann = cellOf(main, "Ann");
            View bob = cellOf(main, "Bob");
            View cyd = cellOf(main, "Cyd");
            // Ann is key 2, so her cell must show order2.png, which ties each image to its own
            // row's photo field and not to the cell's position.
            assertEquals("http://127.0.0.1:8080/s3/media/order2.png", photoOf(ann));
            // Equal tops with Bob to the right put Ann and Bob in one row, and Cyd below at Ann's
            // left edge shows a two-column wrap, although the seed stores Cyd first.
            assertTrue(ann.getTop() == bob.getTop() && ann.getLeft() < bob.getLeft() && cyd.getTop() > ann.getTop()
                    && cyd.getLeft() == ann.getLeft());
            // Bob's row has the description Door, so the opened detail must show Door and no
            // longer show the list's Ann.
            bob.performClick();
            until(host, () -> shows(host.current(), "Door") && !shows(host.current(), "Ann"), 10000);
            assertTrue(Screen.describe(host.current()), shows(host.current(), "Door"));
            // Back returns to the main activity, and step lets that transition run before the next
            // tab opens.
            host.current().onBackPressed();
            host.step();

            openTab(host, main, "Strip", "gallery-strip");
            until(host, () -> photosShown(main, 3), 10000);
            assertTrue(Screen.describe(main), photosShown(main, 3));
            // One row: Ann, Bob and Cyd left to right.
            assertTrue(cellOf(main, "Ann").getTop() == cellOf(main, "Cyd").getTop()
                    && cellOf(main, "Ann").getLeft() < cellOf(main, "Bob").getLeft()
                    && cellOf(main, "Bob").getLeft() < cellOf(main, "Cyd").getLeft());
            // Cyd is key 1 with the description Fence, so that detail must open.
            cellOf(main, "Cyd").performClick();
            until(host, () -> shows(host.current(), "Fence") && !shows(host.current(), "Ann"), 10000);
            assertTrue(Screen.describe(host.current()), shows(host.current(), "Fence"));
        }
    }

    @Test
    public void theSplitScreenShowsTheTappedRowsDetailBesideTheRowsAndAPullDownRefreshesThem() throws Exception {
        try (AppHost host = new AppHost().startServer(config("orders-browse.json"), seed())) {
            TabBottomAppActivity main = start(host);
            openTab(host, main, "Split", "gallery-split");
            // The first row's detail shows under the rows, then the tapped row's.
            until(host, () -> shows(main, "Roof"), 10000);
            // The split screen starts on the first shown row, Ann, whose description is Roof,
            // while the rows, Cyd among them, stay visible.
            assertTrue(Screen.describe(main), shows(main, "Cyd") && shows(main, "Roof"));
            cellOf(main, "Bob").performClick();
            until(host, () -> shows(main, "Door"), 10000);
            // The detail is replaced in place on the same activity: Door appears, Roof is gone,
            // and Ann's row is still shown.
            assertTrue(Screen.describe(main), shows(main, "Door") && !shows(main, "Roof") && shows(main, "Ann"));

            // Another device adds a row; pulling the rows down loads it.
            addOnServer("Abe", "Wall");
            SwipeLayout pull = Screen.find(main.getWindow().getDecorView(), SwipeLayout.class);
            // A 150-pixel downward drag is the pull gesture; step then lets the refresh begin.
            drag(pull, 0, 150);
            host.step();
            until(host, () -> shows(main, "Abe"), 10000);
            // Cyd still showing means the refresh reloaded the rows with Abe added rather than
            // replacing them.
            assertTrue(Screen.describe(main), shows(main, "Abe") && shows(main, "Cyd"));
        }
    }

    /** A finger put on the view and moved down by the distance. */
    private static void drag(View view, float from, float distance) {
        // All events share one down time so they form a single gesture; moves are 20 ms apart and
        // the up follows 20 ms after the last move.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Starts 5 pixels below from, so a from of 0 still lands inside the view.
        float y = from + 5;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five equal steps: with a distance of 150 the finger passes y+30, y+60 and so on up
            // to y+150, so the layout sees a gradual drag.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + distance * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    private static void addOnServer(String customer, String description) throws Exception {
        // Built by plain concatenation with no escaping, so customer and description must not
        // contain quotes or backslashes.
        String set = "{\"customer\":\"" + customer + "\",\"description\":\"" + description + "\"}";
        // A list-operation add on data source 1; the JSON set clause travels URL-encoded as one
        // form value.
        String body = "cmd=listOperation&operation=add&appDbId=1&datasourceId=1&userId=-1&setClause="
                + URLEncoder.encode(set, "UTF-8");
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8080/processor").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; anything but 200 fails before
        // the app is asked to refresh.
        assertEquals(200, post.getResponseCode());
    }

    private static boolean shows(Activity activity, String text) {
        return Screen.find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** Whether that many cells of the shown gallery show their row's image. */
    private static boolean photosShown(Activity main, int count) {
        // isShown skips the lists of hidden tabs, so the first match is the gallery of the open
        // tab.
        RecyclerView list = (RecyclerView) Screen.find(main.getWindow().getDecorView(), v -> v instanceof RecyclerView && v.isShown());
        if (list == null || list.getChildCount() < count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // Only the first ImageView of each cell is checked, and it counts once its drawable is
            // set.
            ImageView image = (ImageView) Screen.find(list.getChildAt(i), v -> v instanceof ImageView);
            if (image == null || image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static String photoOf(View cell) {
        return Screen.find(cell, SImageView.class).getValue().getPath();
    }

    /** The gallery's cell that shows the text. */
    private static View cellOf(Activity main, String text) {
        // A cell is a direct child of a shown RecyclerView that contains a TextView with exactly
        // the text.
        View cell = Screen.find(main.getWindow().getDecorView(), v -> v.getParent() instanceof RecyclerView && v.isShown()
                && Screen.find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())) != null);
        assertNotNull("no cell " + text + ":\n" + Screen.describe(main), cell);
        return cell;
    }

    /** A photo for each row on the server's file store. */
    private static void putPhotos() throws Exception {
        for (int i = 1; i <= 3; i++) {
            HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8080/s3/media/order" + i + ".png").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Content-Type", "image/png");
            try (OutputStream out = put.getOutputStream()) {
                // A new 8x8 RGB image is black, which is enough for a drawable to decode.
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
            }
            assertEquals(200, put.getResponseCode());
        }
    }

    private static Path seed() throws java.io.IOException {
        Path data = Files.createTempDirectory("server-data");
        Files.write(data.resolve("datasource-1.json"), ("{\"nextKey\":4,\"owners\":{},\"rows\":["
                + row(1, "Cyd", "Fence") + "," + row(2, "Ann", "Roof") + "," + row(3, "Bob", "Door") + "]}")
                .getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static String row(int key, String customer, String description) {
        // Each row's photo names the file of its own key, the same names putPhotos uploads.
        return "{\"norranex_primary_key\":\"" + key + "\",\"customer\":\"" + customer + "\",\"description\":\"" + description
                + "\",\"photo\":\"http://127.0.0.1:8080/s3/media/order" + key + ".png\",\"norranex_is_deleted\":\"False\"}";
    }
}
