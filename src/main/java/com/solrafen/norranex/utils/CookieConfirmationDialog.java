/*
 * Shows a modal question about cookies and passes the user's choice to a listener.
 */
package com.solrafen.norranex.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks the user whether the app may keep cookies; the listener gets the answer.
 */
public class CookieConfirmationDialog {

    public interface Listener {
        void onCancel();

        void onAccept();
    }

    public static void show(Context context, final Listener listener) {
        // Not cancelable, so back and outside taps do not close it; one of the two buttons ends it
        // and calls the matching listener method.
        new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("cookieConfirmationMessage", "This app uses cookies. Do you accept cookies?"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("acceptButton", "Accept"), (dialog, which) -> listener.onAccept())
                .setNegativeButton(Utils.getLocalString("declineButton", "Decline"), (dialog, which) -> listener.onCancel())
                .show();
    }
}
