/*
 * Static helper that builds string ids for audio tracks.
 */
package com.solrafen.norranex.audio;

import android.view.View;

import com.solrafen.norranex.config.controls.AudioPlayer;

/**
 * Audio helpers.
 */
public final class AudioUtils {

    private AudioUtils() {
    }

    /**
     * An id made of the file's path, the control and the player view, so the same file in another
     * player is another track.
     */
    public static String createAudioId(String path, AudioPlayer control, View view) {
        // identityHashCode tells view instances apart, not their contents. For example, path
        // "a.mp3", control id "c1" and hash 1234 give "a.mp3|c1|1234".
        return path + "|" + control.getControlId() + "|" + System.identityHashCode(view);
    }
}
