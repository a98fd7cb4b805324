/*
 * Opens DrawActivity for a PdfField. When the drawing's URI comes back through setExternalValue,
 * it is reported as the field's new value. For IMAGE_TYPE the current picture can be passed in to
 * draw over, and a signature field asks for a transparent canvas. The request is registered with
 * ActivityResultBus under an SBundle tied to the parent control and tagged with its kind and the
 * field id.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Field action that opens the drawing screen over the field's picture (or on a blank canvas) and
 * fills the field with the drawing, as a link or as the image itself.
 */
public class DrawImageAction extends SetValueFromActivityAction {
    /**
     * LINK_TYPE stores the drawing's file path wrapped by PdfViewer.coverNotUploadedLink;
     * IMAGE_TYPE stores the URI string unchanged.
     */
    public static final int LINK_TYPE = 0;
    public static final int IMAGE_TYPE = 1;

    private final int type;
    private final boolean blankCanvas;

    /**
     * Starts from the field's picture when there is one.
     */
    public DrawImageAction(Context context, String parentControlId, String name, PdfField itemOptions, int type) {
        this(context, parentControlId, name, itemOptions, type, false);
    }

    /**
     * With blankCanvas the drawing starts empty even when the field has a picture.
     */
    public DrawImageAction(Context context, String parentControlId, String name, PdfField itemOptions, int type, boolean blankCanvas) {
        super(context, name, itemOptions, parentControlId);
        this.type = type;
        this.blankCanvas = blankCanvas;
    }

    @Override
    public int getIcon() {
        return R.drawable.signature;
    }

    /**
     * Gets the drawing's file URI.
     */
    @Override
    public void setExternalValue(Object value) {
        String uri = (String) value;
        notifyValueChanged(type == LINK_TYPE ? PdfViewer.coverNotUploadedLink(Uri.parse(uri).getPath()) : uri);
    }

    @Override
    public void run() {
        super.run();
        PdfField itemOptions = getItemOptions();
        Intent intent = new Intent(getContext(), DrawActivity.class);
        // A LINK_TYPE field never passes its value in, and neither does a blank value, so the
        // drawing then starts empty.
        if (!blankCanvas && type == IMAGE_TYPE && StringUtils.isNotBlank(itemOptions.value)) {
            intent.putExtra("image_uri", itemOptions.value);
        }
        // A signature is drawn on a transparent canvas so the page shows through it.
        intent.putExtra("transparent_drawing", itemOptions.itemType == FieldType.SIGNATURE);
        // The name goes to DrawActivity only when it has non-whitespace text.
        if (StringUtils.isNotBlank(toString())) {
            intent.putExtra("drawInputName", toString());
        }
        // fieldId travels both in the intent and in the SBundle extras.
        intent.putExtra("fieldId", itemOptions.fieldId);

        SBundle sBundle = new SBundle(getParentControlId());
        int requestId = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        sBundle.getBundle().putString("activityResultType", "drawPhotoOption");
        sBundle.getBundle().putInt("fieldId", itemOptions.fieldId);
        getActivityStarter().startActivityForResult(intent, requestId);
    }
}
