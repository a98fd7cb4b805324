/*
 * Lets the user pick a contact for a control. On the first press it shows an explanation dialog
 * about contacts access, then requests READ_CONTACTS through RxPermissionDispatcher, and once
 * access is granted it opens the system contact picker. The picker's request code comes from
 * ActivityResultBus for an SBundle carrying the control id. The context is cast to
 * FragmentActivity, RxPermissionDispatcherActivity and Activity, so it must be all three.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.fragments.PermissionDialogFragment;
import com.solrafen.norranex.ui.fragments.PermissionDialogPreferences;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SelectContactListener implements Executor {

    private String controlId;
    private Context context;

    public SelectContactListener(Context context, String controlId) {
        this.controlId = controlId;
        this.context = context;
    }

    @Override
    public void execute() {
        PermissionDialogPreferences dialogPreferences = new PermissionDialogPreferences();
        // The flag is saved only when the user clicks the dialog's action; closing the dialog any
        // other way leaves it false, so the dialog appears again on the next press.
        if (!dialogPreferences.getPermissionContactsDialogShown()) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            final PermissionDialogFragment permissionDialogFragment = new PermissionDialogFragment();
            permissionDialogFragment.setActionListener(isActionClicked -> {
                permissionDialogFragment.dismiss();
                if (isActionClicked) {
                    dialogPreferences.setPermissionContactsDialogShown(isActionClicked);
                    // Calling execute again after the flag is saved skips this branch and goes
                    // straight to the permission request.
                    this.execute();
                }
            });
            permissionDialogFragment.show(fm, "permissionContact");
            // Returning here means the permission request is never made until the user has
            // confirmed the dialog.
            return;
        }

        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        // Each result falls into one of four cases: not declared in the manifest gives a toast,
        // granted opens the picker, denied with a rationale shows the settings dialog, and denied
        // without a rationale does nothing.
        rxPermissionDispatcher.requestPermissionResultEach(Manifest.permission.READ_CONTACTS)
                .subscribe(permissions -> {
                    if (!permissions.isContainsInManifest()) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissions.isGranted()) {
                        startIntent();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.READ_CONTACTS)) {
                        doShowRationale();
                    }
                });
    }

    /**
     * The explanation dialog offers a button that opens settings and a cancel button, with labels
     * from Utils.getLocalString and the given English defaults as fallbacks.
     */
    private void doShowRationale() {
        PermissionDialog
                .Builder
                .withContext(context)
                .setMessage("Contacts permission is needed to reed the contact")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * ACTION_PICK on the contacts content URI opens the system contact list.
     */
    private void startIntent() {
        Intent intentContacts = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        SBundle data = new SBundle(controlId);
        // The SBundle holds this listener's control id, and the request code generated for it is
        // the one passed to startActivityForResult.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(data);
        ((Activity)context).startActivityForResult(intentContacts, requestCode);
    }
}
