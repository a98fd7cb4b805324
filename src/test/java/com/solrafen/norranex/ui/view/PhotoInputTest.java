package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.draw.view.DrawView;
import com.solrafen.norranex.draw.view.SignView;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Photo inputs on a page: the camera's and the gallery's pictures arrive in the control, compressed, and show there. */
@RunWith(RobolectricTestRunner.class)
public class PhotoInputTest {

    @Test
    public void aPhotoTakenWithTheCameraShowsInTheInputCompressed() throws Exception {
        try (AppHost host = new AppHost().startServer(config("photo-input.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            // Only this camera test grants CAMERA; the gallery test below does not grant it.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            TabBottomAppActivity main = start(host);
            SImageInputView input = (SImageInputView) control(main, "in-photo");

            input.performClick();
            host.step();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no choice of sources:\n" + Screen.describe(main), choice);
            // The source dialog lists the camera at index 0 and the library at index 1, which the
            // gallery test relies on.
            assertEquals("Take a photo", choice.getListView().getAdapter().getItem(0).toString());
            shadowOf(choice).clickOnItem(0);
            host.step();

            // The camera app writes a picture larger than the input's resolution where it was told to.
            Intent camera = last(host);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // EXTRA_OUTPUT holds the URI the camera must write to, and fileOf turns it into the
            // app-side file so the test can write there as the camera would.
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            picture(fileOf(app, output), Color.RED);
            // The result Intent is empty because the picture already lies at the EXTRA_OUTPUT
            // location.
            host.answer(camera, Activity.RESULT_OK, new Intent());
            until(host, () -> !input.isEmpty(), 10000);

            File stored = new File(input.getValue().getPath());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and
            // outHeight, so the stored picture's size is read without decoding its pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(stored.getPath(), bounds);
            // The 1600x1200 picture is scaled so that its longer side is 640, giving 640x480.
            assertEquals(640, Math.max(bounds.outWidth, bounds.outHeight));
            // Glide shows the stored picture in the input (not its placeholder or error colour).
            until(host, () -> input.getDrawable() instanceof BitmapDrawable, 10000);
            assertTrue("the photo is not shown: " + input.getDrawable(), input.getDrawable() instanceof BitmapDrawable);
            int pixel = ((BitmapDrawable) input.getDrawable()).getBitmap().getPixel(5, 5);
            // The thresholds allow for the shifts that JPEG compression and scaling make, since an
            // exact Color.RED cannot be expected.
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void aPictureChosenFromTheLibraryShowsInTheInput() throws Exception {
        try (AppHost host = new AppHost().startServer(config("photo-input.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            installApp("gallery", Intent.ACTION_PICK, "image/*");
            TabBottomAppActivity main = start(host);
            SImageInputView input = (SImageInputView) control(main, "in-photo");

            input.performClick();
            host.step();
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Choose from library", choice.getListView().getAdapter().getItem(1).toString());
            shadowOf(choice).clickOnItem(1);
            host.step();

            // The gallery answers with a green picture of the phone's.
            Intent pick = last(host);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            File picked = picture(new File(app.getCacheDir(), "gallery.jpg"), Color.GREEN);
            // The gallery's answer carries the picked picture as a file URI in the result's data.
            host.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            until(host, () -> input.getDrawable() instanceof BitmapDrawable, 30000);

            // The input keeps its own compressed copy, and Glide shows it.
            assertTrue("the picture is not shown: " + input.getDrawable(), input.getDrawable() instanceof BitmapDrawable);
            // A different path proves the input stored its own copy and did not keep the gallery's
            // file.
            assertTrue(input.getValue().getPath(), !input.getValue().getPath().equals(picked.getPath()));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(input.getValue().getPath(), bounds);
            // The 1600-wide landscape picture becomes 640 wide, so 640x480.
            assertEquals(640, bounds.outWidth);
            int pixel = ((BitmapDrawable) input.getDrawable()).getBitmap().getPixel(5, 5);
            assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void aSignatureDrawnWithTouchesOnTheDrawingScreenReturnsToTheInput() throws Exception {
        try (AppHost host = new AppHost().startServer(config("photo-input.json"))) {
            TabBottomAppActivity main = start(host);
            SImageInputView input = (SImageInputView) control(main, "in-sign");

            input.performClick();
            host.step();
            // A signature input goes straight to DrawActivity; no source dialog is shown.
            assertTrue("no drawing screen: " + host.current(), host.current() instanceof DrawActivity);
            DrawActivity drawing = (DrawActivity) host.current();
            SignView page = Screen.find(drawing.getWindow().getDecorView(), SignView.class);
            assertNotNull("no page to draw on:\n" + Screen.describe(drawing), page);

            // Red from the colour chooser, width 20, a stroke across the page with the pencil, then Done.
            button(drawing, "Color").performClick();
            // The red swatch is found by its ColorDrawable background; isShown() skips views that
            // match but are not on screen.
            View red = Screen.find(drawing.getWindow().getDecorView(), v -> v.isShown()
                    && v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == Color.RED);
            assertNotNull("no red in the colour chooser:\n" + Screen.describe(drawing), red);
            red.performClick();
            button(drawing, "Width").performClick();
            button(drawing, "20").performClick();
            long t = SystemClock.uptimeMillis();
            // The stroke runs from (20,40) to (200,40): one DOWN, 18 MOVEs at x = 30, 40, ..., 200
            // with event times t+x, then UP at t+300.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
            for (int x = 30; x <= 200; x += 10) {
                page.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 40, 0));
            }
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, 40, 0));
            assertTrue(Screen.find(drawing.getWindow().getDecorView(), DrawView.class).hasChanges());
            // clickMenuItem returns true only when the activity handled the Done item.
            assertTrue(shadowOf(drawing).clickMenuItem(R.id.menu_done));
            until(host, () -> host.current() == main && !input.isEmpty(), 10000);

            // The page's picture is the input's value, and the input keeps the brush for the next drawing.
            assertTrue("the drawing did not return:\n" + Screen.describe(main), !input.isEmpty());
            Bitmap saved = BitmapFactory.decodeFile(input.getValue().getPath());
            assertNotNull(input.getValue().getPath(), saved);
            // The signature keeps the page's full size, unlike photos, which are scaled to 640.
            assertEquals(page.getWidth() + "x" + page.getHeight(), saved.getWidth() + "x" + saved.getHeight());
            // The brush chosen on the drawing screen is carried back to the input.
            assertEquals(Color.RED, input.getBrushColor());
            assertEquals(20f, input.getBrushSize(), 0);
        }
    }

    /**
     * Finds a shown Button whose text equals the title and fails the test with a dump of the
     * screen if there is none; contentEquals is used because getText() returns a CharSequence.
     */
    static View button(Activity activity, String title) {
        View button = Screen.find(activity.getWindow().getDecorView(), v -> v instanceof Button && v.isShown() && title.contentEquals(((Button) v).getText()));
        assertNotNull("no button " + title + ":\n" + Screen.describe(activity), button);
        return button;
    }

    /** The file behind a URI of the app's FileProvider (file_provider_paths.xml), as the other app writes it. */
    private static File fileOf(Context context, Uri uri) {
        // The first path segment names the provider root, and the rest is the file's path under
        // that root's directory.
        String root = uri.getPathSegments().get(0);
        // Any root other than files, cache or external_files falls through to the external cache
        // directory.
        File dir = root.equals("files") ? context.getFilesDir()
                : root.equals("cache") ? context.getCacheDir()
                : root.equals("external_files") ? context.getExternalFilesDir(null)
                : context.getExternalCacheDir();
        // The +2 skips the leading slash, the root and its slash: for "/cache/images/a.jpg" the
        // root is "cache" (5 characters), so substring(7) gives "images/a.jpg".
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    @Test
    public void whatIsDrawnOnTheDrawingTabIsSharedAsAPictureOfThePage() throws Exception {
        try (AppHost host = new AppHost().startServer(config("drawing-tab.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            TabBottomAppActivity main = start(host);
            SDrawView drawing = Screen.find(main.getWindow().getDecorView(), SDrawView.class);
            assertNotNull("no drawing page:\n" + Screen.describe(main), drawing);

            // A wide blue line with the line tool.
            button(main, "Line").performClick();
            button(main, "Width").performClick();
            button(main, "40").performClick();
            button(main, "Color").performClick();
            // Searched under the drawing view only; if no blue swatch is shown, find returns null
            // and the click throws instead of failing an assertion.
            Screen.find(drawing, v -> v.isShown() && v.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) v.getBackground()).getColor() == Color.BLUE).performClick();
            // Draws from (20,40) to (200,120) on the page inside the drawing view.
            stroke(drawing.getSignView(), 20, 40, 200, 120);
            assertTrue(drawing.hasChanges());

            // The page's menu shares the drawing with another app, then clears the page.
            Menu menu = Screen.find(main.getWindow().getDecorView(), Toolbar.class).getMenu();
            List<MenuItem> pageItems = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                // Group 1000 holds the page's own items; the test expects two, share first and
                // clear second.
                if (menu.getItem(i).getGroupId() == 1000) {
                    pageItems.add(menu.getItem(i));
                }
            }
            assertEquals(2, pageItems.size());
            menu.performIdentifierAction(pageItems.get(0).getItemId(), 0);
            host.step();
            Intent chooser = last(host);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileOf(app, picture).getPath(), bounds);
            // The shared picture has the page's full size.
            assertEquals(drawing.getSignView().getWidth() + "x" + drawing.getSignView().getHeight(), bounds.outWidth + "x" + bounds.outHeight);
            menu.performIdentifierAction(pageItems.get(1).getItemId(), 0);
            host.step();
            // After the second item, the page reports no changes.
            assertFalse(drawing.hasChanges());
        }
    }

    /** A finger drawn across the view from one point to another. */
    private static void stroke(View view, int fromX, int fromY, int toX, int toY) {
        // Sends DOWN at the start point, ten MOVEs at tenths of the way, then UP at the end; from
        // (20,40) to (200,120) the first move lands at (38,48), at time t+10, and UP comes at
        // t+200.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10f, fromY + (toY - fromY) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A 1600x1200 picture of one colour, as another app of the phone keeps it. */
    static File picture(File file, int color) throws Exception {
        // Erases the bitmap to one colour and writes it as a JPEG at quality 90, replacing any
        // existing file; returning the file lets callers use it inline.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An app on the phone that takes the intents of this action and type (and data schemes). */
    static void installApp(String name, String action, String type, String... schemes) throws Exception {
        ComponentName app = new ComponentName("phone." + name, "phone." + name + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        // A null type gives a filter that matches the action alone.
        IntentFilter filter = type == null ? new IntentFilter(action) : new IntentFilter(action, type);
        // Activities need CATEGORY_DEFAULT to receive implicit intents sent with startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    private static Intent last(AppHost host) {
        // Fails the test when nothing was sent, and otherwise returns the most recent intent sent
        // to another app.
        assertTrue("no intent to another app", !host.sentToOtherApps().isEmpty());
        return host.sentToOtherApps().get(host.sentToOtherApps().size() - 1);
    }
}
