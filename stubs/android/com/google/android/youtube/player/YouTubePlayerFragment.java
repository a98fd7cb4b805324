package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API, which no registry serves: the fragment that hosts a
 * player. Its view is the player's (black) area. A player is served by the YouTube app, which is
 * not here, so {@link #initialize} ends, once the fragment's view exists, in
 * {@link YouTubePlayer.OnInitializedListener#onInitializationFailure} with
 * {@link YouTubeInitializationResult#SERVICE_MISSING}, as the real fragment does on a device
 * without that app.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener pendingListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout playerArea = new FrameLayout(inflater.getContext());
        playerArea.setBackgroundColor(Color.BLACK);
        return playerArea;
    }

    @Override
    public void onStart() {
        super.onStart();
        reportIfPending();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored here; the real fragment passes it on to the YouTube service.
        pendingListener = listener;
        if (getView() != null) {
            reportIfPending();
        }
    }

    private void reportIfPending() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        if (listener != null) {
            pendingListener = null;
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }
}
