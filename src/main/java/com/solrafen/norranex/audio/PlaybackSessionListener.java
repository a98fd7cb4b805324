/*
 * Callbacks a bound listener gets from PlaybackSession.
 */
package com.solrafen.norranex.audio;

/**
 * Hears what happens to a playback session: stopped (or played to the end), paused, failed, and
 * destroyed (released; a new session is needed to play again).
 */
public interface PlaybackSessionListener {
    void onStop();

    void onPause();

    void onError();

    void onDestroy();
}
