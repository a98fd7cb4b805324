/*
 * Checks how page-controls.json is drawn once the app starts. A logo is first uploaded to the host
 * server's s3 path with an HTTP PUT so the image control has something to load; the test then
 * reads text, colours, gravity and drawables off the controls found by id. Controls that load or
 * are built later (the image, the framed form and the second tab page) are polled with until
 * before they are asserted. findText searches a view tree for a shown TextView with exactly the
 * given text; it serves both to locate a tab header and to check page content.
 */
package com.solrafen.norranex.ui.activities;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.view.SSectionBreakerView;
import com.solrafen.norranex.ui.view.form.FormView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** A page's controls as the config draws them, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class PageControlsTest {

    @Test
    public void thePageShowsLabelsAnImageASectionBreakTabsAndAFramedFormInTheThemesColours() throws Exception {
        try (AppHost host = new AppHost().startServer(config("page-controls.json"))) {
            // The image the page shows, stored on the server.
            HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8080/s3/media/logo.png").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Content-Type", "image/png");
            try (OutputStream out = put.getOutputStream()) {
                // The image's pixels are never checked; the test only needs a drawable to appear.
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
            }
            // A 200 reply confirms that the object is stored before the app starts.
            assertEquals(200, put.getResponseCode());
            TabBottomAppActivity main = start(host);
            View root = main.getWindow().getDecorView();

            // An advanced label without a theme of its own takes the app theme's text and background.
            TextView themed = (TextView) control(main, "adv-theme");
            assertEquals("Themed label", themed.getText().toString());
            assertEquals(Color.rgb(0, 128, 0), themed.getCurrentTextColor());
            // The background is cast to ColorDrawable, so a background of any other kind fails
            // with a cast error rather than an assertion.
            assertEquals(Color.rgb(255, 255, 224), ((ColorDrawable) themed.getBackground()).getColor());

            // Its own theme wins; HTML is shown as text, centred.
            TextView own = (TextView) control(main, "adv-own");
            assertEquals("Own label", own.getText().toString());
            assertEquals(Color.rgb(200, 0, 0), own.getCurrentTextColor());
            assertEquals(Color.rgb(0, 0, 128), ((ColorDrawable) own.getBackground()).getColor());
            // The mask keeps only the horizontal part of the gravity, so vertical flags set
            // alongside it do not affect the comparison.
            assertEquals(Gravity.CENTER_HORIZONTAL, own.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

            assertEquals(Color.rgb(255, 0, 0), ((SSectionBreakerView) control(main, "sb-1")).getColor());

            // The image arrives from the server.
            ImageView image = (ImageView) control(main, "img-logo");
            until(host, () -> image.getDrawable() != null, 10000);
            assertNotNull("the image did not load:\n" + Screen.describe(main), image.getDrawable());

            // The framed form shows its controls inside the page.
            View framed = control(main, "frm-framed");
            assertTrue(framed instanceof FormView);
            until(host, () -> findText(framed, "Framed form") != null, 10000);
            assertNotNull("the framed form is empty:\n" + Screen.describe(main), findText(framed, "Framed form"));

            // The multi-tab container shows its first page; a tap on the second header shows the second.
            assertNotNull("first tab page not shown:\n" + Screen.describe(main), findText(root, "Inside first"));
            View header = findText(root, "Second");
            assertNotNull("no tab header:\n" + Screen.describe(main), header);
            header.performClick();
            until(host, () -> findText(root, "Inside second") != null, 5000);
            assertNotNull("the second tab page is not shown:\n" + Screen.describe(main), findText(root, "Inside second"));
        }
    }

    private static View findText(View view, String text) {
        // contentEquals compares the CharSequence as it is, styled or not, and isShown rules out
        // views in hidden tabs or pages.
        return Screen.find(view, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
