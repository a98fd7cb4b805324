/*
 * Runs the inherited form button action only after the user grants the boot-completed and
 * wake-lock permissions, which are requested through a reactive permission dispatcher; a refusal
 * shows a long toast and stops.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.values.SFormValue;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class RemindersClickListener extends SFormButtonClick {

    private final Context context;

    public RemindersClickListener(Context context, Control control, SFormValue formValue) {
        super(control, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        // The context must be an RxPermissionDispatcherActivity, otherwise this cast throws
        // ClassCastException before anything is requested.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) this.context)
                .request(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK)
                .subscribe(isGranted -> {
                    if (!isGranted) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Inside the lambda super still means the listener's parent class, so the base
                    // execute runs from within the callback.
                    super.execute();
                });

    }
}
