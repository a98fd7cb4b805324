/*
 * Returns the handlers as lambdas. A document with no restrictions is allowed at once, on the
 * calling thread. Any other case shows a dialog that can be closed only with OK. Posting to a
 * Handler on the main looper lets these dialogs be started from any thread.
 */
package com.solrafen.norranex.ui.view.PDFForms.Security;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ui.view.PDFForms.PdfPermissions;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

/**
 * The handlers of protected PDF documents. A document that restricts changes or filling is not
 * supported: the user is told so and the form closes. Password-protected documents are not
 * supported either: the user is told so and the request is cancelled. The page's script may ask
 * from its own thread, so the dialogs are shown on the main thread.
 */
public class SecurityHandlersFactory {

    public static PermissionsHandler getPermissionsHandler(PdfPermissions permissions) {
        // The permissions checked are the ones passed here, not the ones later passed to execute.
        if (!permissions.isAnythingRestricted()) {
            return (context, pdfPermissions, callback) -> callback.allow();
        }
        // The restricted handler never calls allow, so the waiting code is never resumed; OK pops
        // the form instead.
        return (context, pdfPermissions, callback) -> new Handler(Looper.getMainLooper()).post(() ->
                new AlertDialog.Builder(context)
                        .setMessage("This PDF document is protected from changes and not supported")
                        .setCancelable(false)
                        .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, which) -> {
                            dialog.dismiss();
                            // Pops the current form with an empty SFormValue.
                            NorranexApplication.getFormManager().popForm(new SFormValue(), false);
                        })
                        .show());
    }

    public static PasswordHandler getPasswordHandler() {
        return (context, callback) -> new Handler(Looper.getMainLooper()).post(() ->
                new AlertDialog.Builder(context)
                        .setMessage("This PDF document is protected by a password and not supported")
                        .setCancelable(false)
                        .setPositiveButton(Utils.getLocalString("okButton", "OK"), (dialog, which) -> {
                            dialog.dismiss();
                            // cancelled runs after the dialog is dismissed, and it is the only way
                            // out of the request.
                            callback.cancelled();
                        })
                        .show());
    }
}
