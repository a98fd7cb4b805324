/*
 * Offers a menu entry that lets the user pick an openable image from any content source through
 * the system chooser. The storage permission is checked first by
 * WriteExternalStoragePermissionHelper. The request bundle carries the control id and the result
 * type cloudOption, and the request code from ActivityResultBus links the chosen image back to the
 * control.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.view.SBundle;

import timber.log.Timber;

public class CloudPhotoListener implements TitledExecutor {

    private final Context context;
    private String controlId;

    public CloudPhotoListener(Context context, String controlId) {
        this.context = context;
        this.controlId = controlId;
    }

    @Override
    public void execute() {
        WriteExternalStoragePermissionHelper.checkPermission(context, () -> {
            startIntent();
        });
    }

    private void startIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to items that can be opened as a data stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        SBundle bundle = new SBundle(controlId);
        bundle.getBundle().putString("activityResultType", "cloudOption");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Activity context = (Activity) this.context;
        // The chooser has an empty title and lists the apps that can serve GET_CONTENT for images.
        // If none can, the error is logged and a toast is shown.
        Intent chooserIntent = Intent.createChooser(intent, "");
        if (chooserIntent.resolveActivity(this.context.getPackageManager()) != null) {
            context.startActivityForResult(chooserIntent, requestCode);
        } else {
            Timber.e("No image sources found on device");
            Toast.makeText(this.context, "No image sources found on device", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getTitle() {
        return "From cloud storage";
    }
}
