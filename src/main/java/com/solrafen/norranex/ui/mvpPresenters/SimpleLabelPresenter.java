/*
 * Configures a simple label view from its Label control at construction and renders text values
 * into it. Gravity comes from the horizontal and vertical alignment strings, the font from the
 * control or else the app theme's global font, and height behaviour from the noResize flag and
 * whether the label belongs to a button. The control's font size is reapplied on attach and on
 * orientation change.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.graphics.Typeface;
import android.view.Gravity;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SimpleLabelPresenter implements LabelPresenter{

    private Label control;
    private SValue value;
    private SimpleLabelViewContract viewContract;

    public SimpleLabelPresenter(Label control, boolean noResize, SimpleLabelViewContract view) {
        view.setPresenter(this);
        viewContract = view;
        this.control = control;
        init(noResize);
    }

    private void init(boolean noResize) {
        int gravityHor;
        // Both alignment strings must be non-null, since a switch on a null String throws
        // NullPointerException; unmatched strings fall to left and top.
        switch (control.getTextAlignment()) {
            case "right":
                gravityHor = Gravity.RIGHT;
                break;
            case "center":
                gravityHor = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                gravityHor = Gravity.LEFT;
        }
        int gravityVer;
        switch (control.getVerticalAlign()) {
            case "middle":
                gravityVer = Gravity.FILL_VERTICAL;
                break;
            case "bottom":
                gravityVer = Gravity.BOTTOM;
                break;
            default:
                gravityVer = Gravity.TOP;
        }
        // The two parts are OR-ed; e.g. "center" with "bottom" gives CENTER_HORIZONTAL | BOTTOM.
        int gravity = gravityHor | gravityVer;
        viewContract.setGravity(gravity);

        updateTextSize();
        viewContract.setTextColor(control.getColor());
        String fontName = control.getCustomFontName();
        // A null or empty custom font name falls back to the app theme's global font.
        fontName = StringUtils.isEmpty(fontName) ? NorranexApplication.getAppTheme().getGlobalFont() : fontName;
        Typeface typeface = StylingUtils.getTypeFaceOneOf(fontName, "Verdana");
        viewContract.setTypeface(typeface);

        // Labels on buttons, or built with noResize, keep their size and use transformation text
        // instead of growing.
        boolean autoHeight = !noResize && !control.isForButton();
        if (autoHeight) {
            NorranexFrame frame = control.getFrame();
            if (frame != null){
                // The frame height, truncated to an int, becomes the minimum so an auto-height
                // label never shrinks below its frame.
                int height = (int) frame.getHeight();
                viewContract.setCustomMinHeight(height);
            }
            viewContract.setAutoHeight(true);
        } else {
            viewContract.setTransformationText(true);
        }
    }

    public String getControlId() {
        return control.getControlId();
    }

    public SValue getValue() {
        return value;
    }

    public void setValue(SValue value) {
        if (value != null) {
            // A null input is replaced by a new value for this control's id, so getValue is
            // non-null after any setValue call.
            this.value = value.clone(getControlId());
        } else {
            this.value = new SValue(getControlId());
        }
        viewContract.setTextValue(this.value.getTextValue());
    }

    public void setSViewListener(SViewListener sViewListener) {

    }

    public void onAttachedView() {
        updateTextSize();
    }

    public void onDetachedView() {

    }

    public void onOrientationChanged() {
        updateTextSize();
    }

    private void updateTextSize() {
        viewContract.setCustomTextSize((float) control.getFontSize());
    }

    public void setViewEnabled(boolean enabled) {

    }
}
