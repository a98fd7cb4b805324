/*
 * Starts a barcode or QR scanner for a code input. It requests the camera and vibrate permissions
 * through RxPermissionDispatcher. It then builds a scanner intent, switched to the front camera
 * when configured and set to QR or bar mode. The intent is launched for result with a request code
 * from ActivityResultBus keyed by the control id. The context must be both an
 * RxPermissionDispatcherActivity and an Activity.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class CodeInputClickListener implements Executor {
    private final Context context;
    private final CodeInput codeInput;

    public CodeInputClickListener(Context context, CodeInput codeInput) {
        this.context = context;
        this.codeInput = codeInput;
    }

    @Override
    public void execute() {
        startScanner();
    }

    private void startScanner() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestReport(Manifest.permission.CAMERA,
                                Manifest.permission.VIBRATE)
                .subscribe(permissionsReport -> {
                    // A permission absent from the manifest can never be granted, so only an error
                    // toast is shown.
                    if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                    }
                    if (permissionsReport.isAllPermissionsGranted()) {
                        startIntent();
                    } else {
                        // Only the camera permission decides whether the rationale dialog appears.
                        // If the system says no rationale is due, the denial ends silently.
                        if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                            doShowRationale();
                        }
                    }
                });
    }

    private void startIntent() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(context);
        if (codeInput.isUseFrontCamera()) {
            builder.useFrontCamera();
        }
        // Exactly one mode is set: when isQRCode is false, bar mode is always chosen.
        if (codeInput.isQRCode()) {
            builder.qrMode();
        } else {
            builder.barMode();
        }
        Intent intent = builder.build();
        // The build result is null-checked, and resolveActivity is null when no app handles the
        // intent. Both cases fall back to a log entry and a short toast.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            SBundle bundle = new SBundle(codeInput.getControlId());
            // Registering the bundle yields the request code that routes the scan result back to
            // this control.
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            Timber.e("No scanners found on device");
            Toast.makeText(context, "No scanners found on device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

}
