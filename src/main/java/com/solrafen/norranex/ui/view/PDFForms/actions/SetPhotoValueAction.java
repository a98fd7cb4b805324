/*
 * Fills a PDF image field from a camera capture. The constructor reserves a timestamped .jpg file
 * in app picture storage. run() asks for camera permission, then launches the system capture
 * intent, which writes to that file through a FileProvider URI. The file URI, result type and
 * field id go in a bundle registered with ActivityResultBus. The resulting path returns in
 * setExternalValue, passes through coverNotUploadedLink for link fields and through
 * PdfViewer.prepareImage, and is reported to the field listener.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetPhotoValueAction extends SetValueFromActivityAction {
    /**
     * These codes choose the icon and whether coverNotUploadedLink is applied; any value other
     * than LINK_TYPE shows the camera icon.
     */
    public static final int LINK_TYPE = 0;
    public static final int PHOTO_TYPE = 1;
    /**
     * Set once per action, so every capture from this instance targets the same file; a parent
     * control id "p1" gives a name like "p1_1234567890123.jpg".
     */
    private final File resultFile;

    private int type;

    public SetPhotoValueAction(Context context, String parentControlId, String name, PdfField itemOptions, int type) {
        super(context, name, itemOptions, parentControlId);
        this.type = type;
        resultFile = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(getParentControlId() + "_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    public int getIcon() {
        return type == LINK_TYPE ? R.drawable.photo_link : R.drawable.camera;
    }

    @Override
    public void setExternalValue(Object value) {
        // Any failure, including a value that is not a String, is logged and no value is reported.
        try {
            String objectValue = (String) value;
            if (type == LINK_TYPE) {
                objectValue = PdfViewer.coverNotUploadedLink(objectValue);
            } else if (type == PHOTO_TYPE) {
                objectValue = (String) value;
            }
            // Each type goes through prepareImage, and its result is what the field receives.
            objectValue = PdfViewer.prepareImage(objectValue, getContext());
            notifyValueChanged(objectValue);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void run() {
        super.run();
        startPhotoActivity();
    }

    public File getResultFile() {
        return resultFile;
    }

    private void startPhotoActivity() {
        RxPermissionDispatcher dispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        dispatcher
                .requestPermissionResultEach(Manifest.permission.CAMERA)
                .subscribe(permissionResult -> {
                    // A missing manifest entry shows a toast, a grant starts the capture, and a
                    // denial shows the rationale only when one is due; otherwise nothing happens.
                    if (!permissionResult.isContainsInManifest()) {
                        Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissionResult.isGranted()) {
                        startIntent();
                    } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                        doShowRationale();
                    }
                });
    }

    private void startIntent() {
        SBundle sBundle = new SBundle(getParentControlId());
        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("fieldId", getItemOptions().fieldId);

        final Uri uri = FileUtils.convertUriForFileProvider(getContext(), getResultFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        FileUtils.grantUriPermissionForFileProvider(getContext(), uri, intent);

        // Stored as a string so the handler for the result can find the file the camera wrote.
        sBundle.getBundle().putString("output", Uri.fromFile(getResultFile()).toString());
        sBundle.getBundle().putString("activityResultType", "photo");
        sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestId);
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

}
