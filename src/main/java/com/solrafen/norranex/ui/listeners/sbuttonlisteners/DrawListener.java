/*
 * Opens DrawActivity for an image input so the user can draw. It passes the current image, the
 * brush settings and several flags as intent extras. The result is tied to the control through a
 * request code made from a bundle with the control id and the drawPhotoOption type. getTitle gives
 * the label for this option, and setTransparent and setKeepAspectRatio affect only intents built
 * after they are called.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SImageInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SImageValue;

public class DrawListener implements TitledExecutor {

    private final Context context;
    private final SImageInputView inputView;
    private Control control;
    /**
     * Off unless setKeepAspectRatio is called; transparent likewise starts false.
     */
    private boolean needKeepAspectRatio = false;
    private boolean transparent;

    public DrawListener(Context context, Control control, SImageInputView inputView) {
        this.context = context;
        this.control = control;
        this.inputView = inputView;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("drawPhotoOption", "Draw");
    }

    @Override
    public void execute() {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString("activityResultType", "drawPhotoOption");
        // The bundle with the control id and result type is turned into a request code; context is
        // then cast to Activity to start drawing, so it must be one.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        Intent intentDraw = getIntentDraw();
        ((Activity) context).startActivityForResult(intentDraw, requestCode);
    }

    private Intent getIntentDraw() {
        Intent intentDraw = new Intent(context, DrawActivity.class);
        SImageValue value = inputView.getValue();
        // The image path is sent only when the input already holds an image.
        if (!inputView.isEmpty()) {
            intentDraw.putExtra("image_uri", value.getPath());
        }
        // The view's current width and height are sent only when the aspect ratio must be kept.
        if (needKeepAspectRatio) {
            intentDraw.putExtra("src_width", inputView.getWidth());
            intentDraw.putExtra("src_height", inputView.getHeight());
            intentDraw.putExtra("needKeepAspectRatio", true);
        }
        intentDraw.putExtra("stroke_width", inputView.getBrushSize());
        intentDraw.putExtra("brush_color", inputView.getBrushColor());
        intentDraw.putExtra("is_share_enabled", control.isSharingEnabled());
        intentDraw.putExtra("transparent_drawing", transparent);
        intentDraw.putExtra("drawInputName", control.getName());
        return intentDraw;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setKeepAspectRatio(boolean needKeepAspectRatio) {
        this.needKeepAspectRatio = needKeepAspectRatio;
    }
}
