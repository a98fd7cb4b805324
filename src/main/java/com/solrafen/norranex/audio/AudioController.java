/*
 * Keeps a single process-wide controller that holds at most one PlaybackSession. Each new session
 * gets its own MediaPlayer, and the previous session is destroyed first. A session reports its own
 * release through onSessionDestroyed, which empties the slot.
 */
package com.solrafen.norranex.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The app's one audio player: at most one track plays at a time, across all screens.
 */
public class AudioController {

    private static AudioController instance;

    private final Context context;
    private PlaybackSession currentPlaying;

    private AudioController(Context context) {
        // Keeps the application context rather than the caller's context, because the instance
        // lives as long as the process.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers can't create two instances; the context passed on later
     * calls is ignored.
     */
    public static synchronized AudioController getInstance(Context context) {
        if (instance == null) {
            instance = new AudioController(context);
        }
        return instance;
    }

    /**
     * The session of the track playing or paused, null when there is none.
     */
    public PlaybackSession getCurrentPlaying() {
        return currentPlaying;
    }

    /**
     * A session for the track; the session played before it is destroyed.
     */
    public PlaybackSession createPlaybackSession(AudioTrack track) {
        if (currentPlaying != null) {
            currentPlaying.destroy();
        }
        currentPlaying = new PlaybackSession(track, new MediaPlayer(), this);
        return currentPlaying;
    }

    void onSessionDestroyed(PlaybackSession session) {
        // Only the session still held here clears the slot, so a session that is no longer current
        // never removes a newer one.
        if (currentPlaying == session) {
            currentPlaying = null;
        }
    }
}
