/*
 * Wraps one MediaPlayer for one AudioTrack, keeping its own flags because MediaPlayer calls are
 * only valid in certain states. play sets the data source and prepares asynchronously the first
 * time; the prepared callback starts playback only if play is still wanted. pause, stop, seekTo
 * and the getters touch the player only once it is prepared. Errors and destroy release the player
 * for good, clear the controller's slot, and tell the bound listener.
 */
package com.solrafen.norranex.audio;

import android.media.MediaPlayer;

import java.io.IOException;

import timber.log.Timber;

/**
 * The playing of one audio track by the app's player. The file is prepared on the first play;
 * stop goes back to the start; destroy releases the player.
 */
public class PlaybackSession {

    private final AudioTrack track;
    private final MediaPlayer mediaPlayer;
    private final AudioController controller;
    private PlaybackSessionListener listener;
    /**
     * preparing is true between prepareAsync and the prepared callback; it keeps a second play
     * from setting the data source again.
     */
    private boolean preparing;
    private boolean prepared;
    /**
     * wantPlay is the last request, play or not. A pause while preparing clears it, so the
     * prepared callback does not start playback.
     */
    private boolean wantPlay;
    private boolean destroyed;

    PlaybackSession(AudioTrack track, MediaPlayer mediaPlayer, AudioController controller) {
        this.track = track;
        this.mediaPlayer = mediaPlayer;
        this.controller = controller;
        mediaPlayer.setOnPreparedListener(mp -> {
            preparing = false;
            prepared = true;
            if (wantPlay) {
                mp.start();
            }
        });
        // Reaching the end clears wantPlay and reports onStop, the same as stop.
        mediaPlayer.setOnCompletionListener(mp -> {
            wantPlay = false;
            if (listener != null) {
                listener.onStop();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The session is then destroyed.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Timber.e("Playback error %d/%d of %s", what, extra, track.getPath());
            onError();
            return true;
        });
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void play() {
        if (destroyed) {
            return;
        }
        // Set before any branch, so a play made while preparing is honoured once the prepared
        // callback runs.
        wantPlay = true;
        if (prepared) {
            mediaPlayer.start();
        } else if (!preparing) {
            try {
                mediaPlayer.setDataSource(track.getPath());
                preparing = true;
                // preparing is set before prepareAsync. If prepareAsync throws, onError destroys
                // the session, so the stale flag does no harm.
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                Timber.e(e, "Can't play %s", track.getPath());
                onError();
            }
        }
    }

    public void pause() {
        wantPlay = false;
        // pause is only called on a prepared, playing player. The listener still hears onPause
        // even when nothing was playing.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * Stops and goes back to the start of the track.
     */
    public void stop() {
        wantPlay = false;
        if (prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // Rewinds so the next play starts from the beginning. Before preparation there is
            // nothing to rewind.
            mediaPlayer.seekTo(0);
        }
        if (listener != null) {
            listener.onStop();
        }
    }

    public void seekTo(int msec) {
        // A seek asked for before preparation is dropped, not remembered.
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * True also while the file is being prepared to play.
     */
    public boolean isPlaying() {
        // Before preparation this reports the pending request. For example, after play while still
        // preparing it returns true, and after destroy it returns false.
        return prepared ? mediaPlayer.isPlaying() : wantPlay && !destroyed;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void bindListener(PlaybackSessionListener listener) {
        this.listener = listener;
    }

    public void unbindListener() {
        this.listener = null;
    }

    /**
     * Releases the player; the session can't play again.
     */
    void destroy() {
        // Repeat calls return early, so release, the controller callback and onDestroy each happen
        // once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        wantPlay = false;
        // Clearing prepared makes later pause, stop, seekTo and the getters skip the released
        // player.
        prepared = false;
        mediaPlayer.release();
        controller.onSessionDestroyed(this);
        if (listener != null) {
            listener.onDestroy();
        }
    }

    /**
     * The listener hears onError before onDestroy.
     */
    private void onError() {
        if (listener != null) {
            listener.onError();
        }
        destroy();
    }
}
