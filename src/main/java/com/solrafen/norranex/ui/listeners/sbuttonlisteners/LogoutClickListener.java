/*
 * Logs the user out when the logout button is tapped, asking first only if the button requires
 * confirmation. logout passes the button's mode and consumer id to LoginUtils.logout.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

public class LogoutClickListener implements Executor {

    private final LogoutButton logoutButton;

    private final Context context;

    public LogoutClickListener(LogoutButton logoutButton, Context context) {
        this.logoutButton = logoutButton;
        this.context = context;
    }

    @Override
    public void execute() {

        if (!logoutButton.isNeedConfirmation()) {
            logout();
            return;
        }

        // The dialog is not cancelable, so it closes only through Cancel, which does nothing else,
        // or OK, which logs out before dismissing.
        new AlertDialog.Builder(context)
                .setMessage(Utils.getLocalString("logoutConfirmationMessage", "Are you sure you want to logout?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(Utils.getLocalString("okButton", "okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    private void logout() {
        LoginUtils.LogoutParams params = new LoginUtils.LogoutParams();
        params.mode = logoutButton.getMode();
        params.consumerId = logoutButton.getConsumerId();
        LoginUtils.logout(params);
    }
}
