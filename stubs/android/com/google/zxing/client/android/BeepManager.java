package com.google.zxing.client.android;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Stand-in for the ZXing Barcode Scanner's BeepManager, which no registry serves: it beeps when a
 * code has been read.
 */
public final class BeepManager {

    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    /**
     * Only a tone, never a vibration, unlike ZXing's, which can also vibrate.
     */
    public void playBeepSoundAndVibrate() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    void close() {
        toneGenerator.release();
    }
}
