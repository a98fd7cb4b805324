/*
 * Starts the system content picker for images. When a picked picture's path comes back through
 * setExternalValue, the picture is prepared in the background and reported as the field's new
 * value. The request is registered with ActivityResultBus under an SBundle tied to the parent
 * control, tagged with its kind and the field id. The type decides whether the stored value is a
 * link or the image itself.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Field action that fills a PDF field with a picture from the device's library, as a link or as
 * the image itself (types of SetPhotoValueAction).
 */
public class ChooseImageFromLibraryAction extends SetValueFromActivityAction {
    /**
     * Type that stores the prepared image wrapped by PdfViewer.coverNotUploadedLink; any other
     * type stores what prepareImage returned, unchanged.
     */
    public static final int LINK_TYPE = 0;

    private final int type;

    public ChooseImageFromLibraryAction(Context context, String parentControlId, String name, PdfField itemOptions, int type) {
        super(context, name, itemOptions, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        return R.drawable.image_from_gallery;
    }

    /**
     * Gets the path of the copy of the chosen picture. The picture is written again as a JPEG off
     * the main thread, since that waits for Glide.
     */
    @Override
    public void setExternalValue(Object value) {
        // The value must be a String path, or this cast throws.
        final String path = (String) value;
        // Preparation runs on the io scheduler and the result is delivered on the main thread. A
        // failure is only logged, so the field keeps its previous value.
        Single.fromCallable(() -> PdfViewer.prepareImage(path, getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(image -> notifyValueChanged(type == LINK_TYPE ? PdfViewer.coverNotUploadedLink(image) : image), Timber::e);
    }

    @Override
    public void run() {
        super.run();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // When no activity can answer the intent, a toast is shown and no request code is
        // generated.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            Timber.e("No image pickers found on device");
            Toast.makeText(getContext(), "No image pickers found on device", Toast.LENGTH_SHORT).show();
            return;
        }

        SBundle sBundle = new SBundle(getParentControlId());
        // The request code comes from the bus for this SBundle. The extras are written afterwards
        // into the same Bundle object the SBundle holds.
        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        sBundle.getBundle().putString("activityResultType", "chooseFromLibrary");
        sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestId);
    }
}
