package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API, which no registry serves: the outcome of
 * initialising a player. The stand-in player service is never present, so the one outcome is
 * {@link #SERVICE_MISSING}, which (as with the real API when the YouTube app is not installed) the
 * user can recover from by installing that app; its error dialog says so.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return true;
    }

    /**
     * requestCode is ignored and OK only closes the dialog, unlike the real one, which leads to
     * installing the app.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube app is missing from this device: install it to play this video.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
