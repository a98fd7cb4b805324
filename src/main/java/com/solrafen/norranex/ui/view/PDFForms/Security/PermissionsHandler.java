/*
 * Implementations call the Callback's allow when filling may go on. There is no method for a
 * refusal, so a refused document simply never gets the call.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.norranex.ui.view.PDFForms.PdfPermissions;

/**
 * Decides whether a PDF document with the given permissions may be filled in.
 */
public interface PermissionsHandler {

    interface Callback {
        void allow();
    }

    void execute(Context context, PdfPermissions permissions, Callback callback);
}
