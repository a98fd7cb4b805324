/*
 * Explains the contacts permission before the system asks for it. The owner sets the listener,
 * which hears true from Continue and false from Cancel and decides what follows.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solrafen.norranex.utils.Utils;

/**
 * Tells the user why the app asks for the contacts permission before the system asks for it. The
 * listener hears true when the user goes on, false when the user declines.
 */
public class PermissionDialogFragment extends DialogFragment {

    public interface ActionListener {
        void onAction(boolean isActionClicked);
    }

    private ActionListener actionListener;

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(Utils.getLocalString("permissionContactsMessage",
                        "The app needs access to your contacts to fill in the form from the contact you choose."))
                .setPositiveButton(Utils.getLocalString("continueButton", "Continue"), (dialog, which) -> notifyAction(true))
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), (dialog, which) -> notifyAction(false))
                .create();
    }

    /**
     * Without a listener the dialog is only dismissed. The listener is a plain field, so a
     * fragment the system recreates has none until it is set again.
     */
    private void notifyAction(boolean isActionClicked) {
        if (actionListener != null) {
            actionListener.onAction(isActionClicked);
        } else {
            dismiss();
        }
    }
}
