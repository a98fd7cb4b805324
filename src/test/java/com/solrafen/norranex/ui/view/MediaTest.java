/*
 * Drives the media page of the media config through the host, one control per test. The tests
 * cover a photo strip filled from a faked gallery answer and browsed in the full-screen album, an
 * audio input filled by a recorder app that writes the file it was told to, and a track player
 * that pauses when the main screen is left. They also cover a video input and a video player that
 * hand work to other apps, and a button that needs an app the device lacks. Intents the app sends
 * out are read through last, the newest of host.sentToOtherApps, and host.answer returns a result
 * the way the other app would. Input values are read from the enclosing FormView, which form
 * finds.
 */
package com.solrafen.norranex.ui.view;

import static com.solrafen.norranex.host.Pages.*;
import static com.solrafen.norranex.ui.view.PhotoInputTest.installApp;
import static com.solrafen.norranex.ui.view.PhotoInputTest.picture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.audio.AudioController;
import com.solrafen.norranex.audio.PlaybackSession;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.MultiplePhotoInput.FullScreenImageGalleryActivity;
import com.solrafen.norranex.ui.view.MultiplePhotoInput.SMultiplePhotoView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SAudioValue;
import com.solrafen.norranex.values.SPhotoSetValue;
import com.solrafen.norranex.values.SVideoValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media page: a photo set from the gallery, a sound recorded with the phone's recorder and played, a video. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void photosPickedInTheGalleryShowAndTheAlbumSwipesSharesAndRemovesOne() throws Exception {
        try (AppHost host = new AppHost().startServer(config("media.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            // The storage permission is granted before the page starts, so the add cell runs with
            // it already held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            TabBottomAppActivity main = start(host);
            // Child 0 of the strip is the add cell and the photos follow it, so every child count
            // below is the number of photos plus one.
            RecyclerView strip = Screen.find(control(main, "in-photos"), RecyclerView.class);

            // The add cell offers the gallery; the gallery answers with a red and a blue picture.
            strip.getChildAt(0).performClick();
            host.step();
            // The add cell opens a list dialog; here the library choice is item 0, while the image
            // field of the PDF tests finds the same words at index 1.
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Choose from library", choice.getListView().getAdapter().getItem(0).toString());
            shadowOf(choice).clickOnItem(0);
            host.step();
            Intent pick = last(host);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // The gallery is asked for several items at once, which is why the answer carries them
            // as ClipData rather than as a single data URI.
            assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // ClipData.newRawUri holds the red file as its first item and addItem appends the blue
            // one, which gives the red-then-blue order that photos reports.
            ClipData picked = ClipData.newRawUri("", Uri.fromFile(picture(new File(app.getCacheDir(), "red.jpg"), Color.RED)));
            picked.addItem(new ClipData.Item(Uri.fromFile(picture(new File(app.getCacheDir(), "blue.jpg"), Color.BLUE))));
            Intent answer = new Intent();
            answer.setClipData(picked);
            host.answer(pick, Activity.RESULT_OK, answer);
            // Each picture shows in a cell after the add cell (Glide's bitmap, not its placeholder colour).
            until(host, () -> strip.getChildCount() == 3 && loaded(strip, 1) && loaded(strip, 2), 30000);
            // Three children means the add cell plus the red and the blue cell.
            assertEquals(3, strip.getChildCount());
            assertTrue(loaded(strip, 1) && loaded(strip, 2));
            assertEquals(Arrays.asList("red.jpg", "blue.jpg"), photos(main));

            // A tap opens the album at that photo; a swipe goes to the next.
            strip.getChildAt(1).performClick();
            host.step();
            assertTrue("no album: " + host.current(), host.current() instanceof FullScreenImageGalleryActivity);
            FullScreenImageGalleryActivity album = (FullScreenImageGalleryActivity) host.current();
            ViewPager pager = Screen.find(album.getWindow().getDecorView(), ViewPager.class);
            assertEquals("1/2", album.getSupportActionBar().getTitle());
            pager.beginFakeDrag();
            // Dragging left by 80% of the pager's width moves to the next page, index 1, which is
            // the blue photo.
            pager.fakeDragBy(-pager.getWidth() * 0.8f);
            pager.endFakeDrag();
            host.step();
            assertEquals(1, pager.getCurrentItem());
            assertEquals("2/2", album.getSupportActionBar().getTitle());

            // Share sends the blue photo to another app; Remove drops it.
            assertTrue(shadowOf(album).clickMenuItem(R.id.menu_share));
            host.step();
            Intent chooser = last(host);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The send intent is wrapped in a chooser and travels as the chooser's EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // The photo leaves the app as a content URI, not as the file URI it arrived with.
            assertEquals("content", shared.getScheme());
            assertTrue(shared.toString(), shared.getPath().endsWith("blue.jpg"));
            assertTrue(shadowOf(album).clickMenuItem(R.id.menu_remove));
            host.step();
            // Removing the shown photo leaves one, so the title turns from "2/2" into "1/1".
            assertEquals("1/1", album.getSupportActionBar().getTitle());

            // Back on the page the set holds the red photo alone.
            album.onBackPressed();
            // After Back the strip holds the add cell and the red cell, 2 children.
            until(host, () -> host.current() == main && strip.getChildCount() == 2, 30000);
            assertEquals(2, strip.getChildCount());
            assertEquals(Arrays.asList("red.jpg"), photos(main));
        }
    }

    @Test
    public void aSoundRecordedWithThePhonesRecorderIsTheInputsValue() throws Exception {
        try (AppHost host = new AppHost().startServer(config("media.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK);
            // A recorder is registered for RECORD_SOUND_ACTION so that the app's intent has an app
            // to go to.
            installApp("recorder", MediaStore.Audio.Media.RECORD_SOUND_ACTION, null);
            TabBottomAppActivity main = start(host);
            SAudioInputView input = (SAudioInputView) control(main, "in-voice");

            input.performClick();
            host.step();
            Intent record = last(host);
            assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.getAction());
            // The recording is capped at 60 seconds; 0 is the fallback when the extra is absent,
            // so a missing limit fails the check.
            assertEquals(60, record.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
            // The recorder writes its sound where it was told to and answers with that file.
            Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            byte[] sound = "a sound of the run".getBytes(StandardCharsets.UTF_8);
            Files.write(new File(output.getPath()).toPath(), sound);
            host.answer(record, Activity.RESULT_OK, new Intent().setData(output));

            // The value is looked up by control id in the form that holds the input.
            SAudioValue value = (SAudioValue) form(input).getValue().getValueByControlId("in-voice");
            assertFalse("no sound in the form's values", value.isEmpty());
            // The kept file is named after the control id with an .m4a ending, and the byte
            // comparison below shows that it holds exactly what the recorder wrote.
            assertTrue(value.getPath(), value.getPath().endsWith("in-voice.m4a"));
            assertArrayEquals(sound, Files.readAllBytes(new File(value.getPath()).toPath()));
        }
    }

    @Test
    public void thePlayerPlaysAndPausesItsTrackAndTheMainScreenPausesItWhenLeft() throws Exception {
        try (AppHost host = new AppHost().startServer(config("media.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            // The phone's media decoder knows the tune: 3 s long, ready 200 ms after it is asked.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/tune.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 200));
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK);
            // A recorder is installed because the test leaves the main screen by starting the
            // recorder from the voice input.
            installApp("recorder", MediaStore.Audio.Media.RECORD_SOUND_ACTION, null);
            TabBottomAppActivity main = start(host);
            View player = control(main, "player");
            ToggleButton playPause = player.findViewById(R.id.play_pause_button);
            TextView time = player.findViewById(R.id.time_view);
            assertTrue(playPause.isEnabled());

            playPause.performClick();
            // Waits both for playback and for the time view to leave 00:00, so the clock has
            // ticked at least once before it is read.
            until(host, () -> playing() && !"00:00".equals(time.getText().toString()), 30000);
            assertTrue(playing());
            assertTrue(playPause.isChecked());
            assertEquals("00:01", time.getText().toString());

            playPause.performClick();
            host.step();
            assertFalse(playing());
            assertFalse(playPause.isChecked());

            // Playing again, then the person leaves the main screen (the recorder opens over it): the tune pauses.
            playPause.performClick();
            until(host, MediaTest::playing, 30000);
            assertTrue(playPause.isChecked());
            control(main, "in-voice").performClick();
            host.step();
            // The recorder answers with a cancel, so nothing is recorded; the pause checked next
            // has to come from the main screen being left, not from a result.
            host.answer(last(host), Activity.RESULT_CANCELED, null);
            assertFalse(playing());
            assertFalse(playPause.isChecked());
        }
    }

    @Test
    public void aVideoRecordedWithTheCameraIsKeptAndThePlayerHandsItsVideoToThePlayerApp() throws Exception {
        try (AppHost host = new AppHost().startServer(config("media.json"))) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            installApp("camera", MediaStore.ACTION_VIDEO_CAPTURE, null);
            installApp("videos", Intent.ACTION_VIEW, "video/*", "https");
            TabBottomAppActivity main = start(host);
            SVideoInputView input = (SVideoInputView) control(main, "in-video");

            input.performClick();
            host.step();
            Intent capture = last(host);
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
            // The capture is capped at 30 seconds and asks for quality 0, the low setting of
            // EXTRA_VIDEO_QUALITY; the fallback of -1 makes a missing quality fail the check.
            assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
            assertEquals(0, capture.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
            // The camera answers with the video it recorded.
            File video = new File(app.getCacheDir(), "VID_1.mp4");
            byte[] bytes = "a video of the run".getBytes(StandardCharsets.UTF_8);
            Files.write(video.toPath(), bytes);
            host.answer(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

            SVideoValue value = (SVideoValue) form(input).getValue().getValueByControlId("in-video");
            assertFalse("no video in the form's values", value.isEmpty());
            // The file the value points to holds the camera's bytes unchanged.
            assertArrayEquals(bytes, Files.readAllBytes(new File(value.getPath()).toPath()));

            // The video player of the page hands its video to the phone's player.
            control(main, "video-player").performClick();
            host.step();
            Intent view = last(host);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("video/*", view.getType());
            // The player's video is the one set in the config, not the one just recorded.
            assertEquals(Uri.parse("https://videos.example.com/site-tour.mp4"), view.getData());
        }
    }

    @Test
    public void aYouTubeButtonOpensItsVideoWhichAsksForTheYouTubeAppTheStandInLacks() throws Exception {
        try (AppHost host = new AppHost().startServer(config("youtube.json"))) {
            TabBottomAppActivity main = start(host);
            // Takes the first shown SView that is not a FormView as the page's button; excluding
            // FormView keeps the search on the controls inside the page.
            Screen.find(main.getWindow().getDecorView(), v -> v instanceof SView && v.isShown() && !(v instanceof FormView)).performClick();
            until(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30000);

            // The video screen is shown even though the dialog refuses playback.
            assertNotNull("no video screen:\n" + Screen.describe(main), Screen.find(main.getWindow().getDecorView(), SYoutubeView.class));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("The YouTube app is missing from this device: install it to play this video.",
                    shadowOf(dialog).getMessage().toString());
        }
    }

    private static boolean playing() {
        // Asks the app-wide AudioController for its current session; having no session counts as
        // not playing.
        PlaybackSession session = AudioController.getInstance(RuntimeEnvironment.getApplication()).getCurrentPlaying();
        return session != null && session.isPlaying();
    }

    /** Whether Glide has put its bitmap into the cell of the strip (before: the placeholder colour). */
    private static boolean loaded(RecyclerView strip, int cell) {
        View view = strip.getChildAt(cell);
        // A missing cell, or one that is not an ImageView, gives false rather than failing, so
        // this can be polled inside until.
        return view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable;
    }

    /** The names of the files of the photo set, in the set's order. */
    private static List<String> photos(Activity main) {
        List<String> names = new ArrayList<>();
        // Each PhotoItem's URL ends in the file name, so its last path part is compared with
        // "red.jpg" and "blue.jpg".
        for (SPhotoSetValue.PhotoItem item : ((SMultiplePhotoView) control(main, "in-photos")).getValue().getData()) {
            names.add(new File(item.getUrl()).getName());
        }
        return names;
    }

    private static FormView form(View control) {
        View view = control;
        // The control must sit inside a FormView, because the walk up the parents has no other
        // stop.
        while (!(view instanceof FormView)) {
            view = (View) view.getParent();
        }
        return (FormView) view;
    }

    private static Intent last(AppHost host) {
        List<Intent> sent = host.sentToOtherApps();
        // Fails with a message when no intent went out, instead of an index error; otherwise
        // returns the newest intent.
        assertTrue("no intent to another app", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }
}
