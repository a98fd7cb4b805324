package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API, which no registry serves: the player interface with
 * the members and nested listeners that the app calls. Players come from the YouTube app, which the
 * stand-in has none of, so {@link YouTubePlayerFragment} never hands one out and reports the
 * service as missing instead.
 */
public interface YouTubePlayer {

    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

    void cueVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int flags);

    void setShowFullscreenButton(boolean show);

    void setOnFullscreenListener(OnFullscreenListener listener);

    int getCurrentTimeMillis();

    /**
     * What gives out players: initialise it with a developer key and a listener that is told the
     * outcome.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}
