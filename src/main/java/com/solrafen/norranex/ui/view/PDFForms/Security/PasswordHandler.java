/*
 * Implementations get a Callback whose cancelled method ends the password request without opening
 * the document.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.content.Context;

/**
 * Handles a PDF document that asks for a password.
 */
public interface PasswordHandler {

    interface Callback {
        void cancelled();
    }

    void execute(Context context, Callback callback);
}
