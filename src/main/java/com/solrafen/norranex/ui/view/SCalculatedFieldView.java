/*
 * Read-only text field that displays a calculated value for one control. After the control id is
 * set, init looks the control up in the application config. It then applies alignment, frame,
 * placeholder, font, visibility and a non-interactive input setup. The value is held as a clone
 * and shown through its text, and clear empties it and reports the change to the SViewListener.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SCalculatedFieldView extends SEditTextView
        implements ViewLifecycleListener, SCanBeCleared, SView<SValue> {

    private SValue value;
    private SValue defaultValue;
    protected SViewListener sViewListener = SViewListener.DUMMY;

    public SCalculatedFieldView(Context context, String controlThemeName) {
        super(context, controlThemeName);
    }

    public static SView createView(Context context, CalculatedField config) {
        SCalculatedFieldView result = new SCalculatedFieldView(
                context, config.getInputThemeName());
        result.setControlId(config.getControlId());
        // init reads the control from config by id, so setControlId has to run before it.
        result.init();
        return result;
    }

    protected void init() {
        // The config entry for this id must be a CalculatedField, or the cast throws
        // ClassCastException.
        CalculatedField calculatedField = (CalculatedField) NorranexApplication.getConfig()
                .getControlById(getControlId());

        // Defaults to LEFT for any alignment value not listed below.
        int alignment = Gravity.LEFT;
        switch (calculatedField.getAlignment()) {
            case LEFT:
                alignment = Gravity.LEFT;
                break;
            case RIGHT:
                alignment = Gravity.RIGHT;
                break;
            case CENTER:
                alignment = Gravity.CENTER;
                break;
        }

        setGravity(Gravity.CENTER_VERTICAL | alignment);

        // Without a frame, the background is switched off and made transparent.
        if(!calculatedField.isShowFrame()) {
            setShowBackground(false);
            setBackgroundColor(Color.TRANSPARENT);
        }

        if(StringUtils.isNotBlank(calculatedField.getPlaceHolder())) {
            setHint(calculatedField.getPlaceHolder());
        }

        if (calculatedField.getInputThemeName() == null ||
                "None".equals(calculatedField.getInputThemeName())) {
            //If controlTheme is None text must have size and color that reading from config
            float textSize = (float) calculatedField.getFontSize();
            // A configured size of 0 or less falls back to the application's initial text size.
            if (textSize <= 0) {
                textSize = NorranexApplication.getConfig().getInitTextSize();
            }
            setTextSize(textSize);

            if (calculatedField.getFontColor() != null) {
                setTextColor(calculatedField.getFontColor());
            }
        }

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Focus, clicks, long clicks and the cursor are all disabled, so the user cannot edit the
        // field; its text changes only through setValue.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setLongClickable(false);
        setClickable(false);
        setCursorVisible(false);
        setTypeface(StylingUtils.getTypeFaceOneOf(calculatedField.getCustomFontName()),
                StylingUtils.getStyleByName(calculatedField.getCustomFontStyle()));

        // INVISIBLE rather than GONE, so the hidden field still takes up its layout space.
        if (!calculatedField.isVisible()) {
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        // Returns a copy so callers cannot change the stored value, or null before any value is set.
        return value == null ? null : value.clone(getControlId());
    }

    @Override
    public void setValue(SValue value) {
        // Throws if value is null; the field displays the stored clone's text value.
        this.value = value.clone(getControlId());
        String textValue = this.value.getTextValue();
        setText(textValue);
    }

    protected void notifySViewListener() {
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void clear() {
        // getValue returns a clone, so the edits below reach the view only through setValue.
        // Nothing happens before a first value is set.
        SValue val = getValue();
        if (val == null) {
            return;
        }
        val.setEmpty(true);
        val.setTextValue("");
        setValue(val);
        // Listeners are notified here by clear, not by setValue.
        notifySViewListener();
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        super.setViewEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void onDestroyView() {
        sViewListener = null;
    }
}
