/*
 * Drives the app, started against a host server loaded with speech-input.json, from the microphone
 * tap on the in-notes control to the recognizer's results. Robolectric's speech recognizer shadow
 * stands in for the device service: the test waits for the app to create a recognizer, taps the
 * dialog's stop button, feeds results in through the shadow, and waits for the text field to show
 * the first alternative. The permission grant must come before the tap, and the host is stepped
 * after each tap and after the results so queued main-thread work runs.
 */
package com.solrafen.norranex.speechtotext;

import static com.solrafen.norranex.host.Pages.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.host.AppHost;
import com.solrafen.norranex.host.Screen;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** Speech to text from the start: the phrase the device's speech recognizer hears fills the text field. */
@RunWith(RobolectricTestRunner.class)
public class SpeechToTextTest {

    @Test
    public void thePhraseTheRecognizerHearsFillsTheTextField() throws Exception {
        // The person allowed the microphone earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (AppHost host = new AppHost().startServer(config("speech-input.json"))) {
            TabBottomAppActivity main = start(host);
            // The microphone is found as a clickable, shown ImageView inside the in-notes control
            // rather than by id; when none matches, the assertion prints the screen's description.
            View microphone = Screen.find(control(main, "in-notes"), v -> v instanceof ImageView && v.isClickable() && v.isShown());
            assertNotNull("no microphone:\n" + Screen.describe(main), microphone);
            microphone.performClick();
            host.step();

            // The recognizer is created some time after the tap, so the latest-recognizer lookup
            // is polled before it is read; a non-null last intent shows that listening was
            // started.
            until(host, () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000);
            SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            assertNotNull("no recognizer listens", recognizer);
            ShadowSpeechRecognizer listening = shadowOf(recognizer);
            assertNotNull(listening.getLastRecognizerIntent());

            // The person stops talking and taps stop; the recognizer then hands over what it heard.
            speechDialogView(main, R.id.speech_stop).performClick();
            Bundle results = new Bundle();
            // Two alternatives are given in order, and the field must end up with the first, so
            // this catches a field filled from any alternative but index 0.
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("replace the filter", "replace the filler")));
            listening.triggerOnResults(results);
            host.step();

            waitFor(host, main, "in-notes", "replace the filter");
        }
    }

    /**
     * Returns the view with the given id from the first speech dialog fragment whose view exists,
     * and throws AssertionError when there is none, so a missing dialog fails the test at the tap.
     */
    private static View speechDialogView(TabBottomAppActivity main, int id) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SpeechToTextDialogFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError("no speech dialog");
    }
}
