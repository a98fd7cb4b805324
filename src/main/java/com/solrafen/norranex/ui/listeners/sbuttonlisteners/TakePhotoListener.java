/*
 * Gives a control a "Take a Photo" option. It requests the CAMERA permission, and once access is
 * granted it starts the camera app. The camera writes a new timestamp-named JPEG in the app's
 * photo storage through a FileProvider URI. The request code comes from ActivityResultBus for an
 * SBundle that carries the control id, the result type and the output file path.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class TakePhotoListener implements TitledExecutor {

    private final Context context;
    private final Control control;

    public TakePhotoListener(final Context context, final Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public String getTitle() {
        // The title is localized, with "Take a Photo" as the fallback.
        return Utils.getLocalString("takePhotoOption", "Take a Photo");
    }

    @Override
    public void execute() {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
        // Each result falls into one of four cases: not declared in the manifest gives a toast,
        // granted starts the camera, denied with a rationale shows the settings dialog, and denied
        // without a rationale does nothing.
        rxPermissionDispatcher.requestPermissionResultEach(Manifest.permission.CAMERA)
                .subscribe(permissions -> {
                    if (!permissions.isContainsInManifest()) {
                        Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissions.isGranted()) {
                        startIntent();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.CAMERA)) {
                        doShowRationale();
                    }
                });
    }

    /**
     * The explanation dialog offers a button that opens settings and a cancel button, with
     * localized labels and English fallbacks.
     */
    private void doShowRationale() {
        PermissionDialog
            .Builder
            .withContext(context)
            .setMessage("Camera permission is needed for completing photo")
            .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
            .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
            .build()
            .showExplanation();
    }

    private void startIntent() {
        SBundle bundle = new SBundle(control.getControlId());
        // getIntentPhoto fills the bundle's result type and output path, so it runs before the
        // bundle is handed to ActivityResultBus.
        Intent intent = getIntentPhoto(bundle);
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * Protected so subclasses can build a different capture intent; it creates the target file,
     * sets EXTRA_OUTPUT and records the path in the bundle.
     */
    protected Intent getIntentPhoto(SBundle bundle) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus .jpg, e.g. 1234567890123.jpg, so
        // two captures in the same millisecond would get the same name.
        File file = InternalStorageProvider.getInstance().getAppStorage().photos().newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
        Uri uri = FileUtils.convertUriForFileProvider(context, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        bundle.getBundle().putString("activityResultType", "takePhotoOption");
        // With EXTRA_OUTPUT the camera writes the image to that file, so the absolute path is kept
        // in the bundle to find the photo later.
        bundle.getBundle().putString("output", file.getAbsolutePath());

        // Grants the apps that can handle the intent access to the URI so the camera app can write
        // the photo.
        FileUtils.grantUriPermissionForFileProvider(context, uri, intent);
        return intent;
    }
}
