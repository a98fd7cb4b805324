/*
 * The setters fill optional fields and return the builder for chaining. build puts into the intent
 * only the extras that were set, then asks the package manager whether any activity can handle it.
 */
package com.solrafen.norranex.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent that asks the device's sound recorder for a recording, written to the given
 * file.
 */
public class SoundRecorderIntentBuilder {

    /**
     * The recording quality, the ordinal of the input's RecordQuality.
     */
    public static final String EXTRA_QUALITY = "quality";

    private final Context context;
    /**
     * Stays 0 unless set, which leaves the duration limit out of the intent.
     */
    private int maxDuration;
    /**
     * -1 means no quality was chosen, so build adds no quality extra; any value of 0 or more is
     * sent as is.
     */
    private int quality = -1;
    private Uri file;

    public SoundRecorderIntentBuilder(Context context) {
        this.context = context;
    }

    /**
     * In seconds; 0 means no limit.
     */
    public SoundRecorderIntentBuilder setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public SoundRecorderIntentBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public SoundRecorderIntentBuilder setFile(Uri file) {
        this.file = file;
        return this;
    }

    /**
     * Null when no app on the device records sound.
     */
    public Intent build() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (file != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
        }
        if (maxDuration > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        }
        if (quality >= 0) {
            intent.putExtra(EXTRA_QUALITY, quality);
        }
        // resolveActivity gives null when no activity matches; starting such an intent would throw
        // ActivityNotFoundException, so callers check the result for null instead.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
