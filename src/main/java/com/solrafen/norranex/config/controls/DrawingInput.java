/*
 * Stores a drawing input's bound field, default value and image scaling, and exposes each through
 * HasFieldId, HasDefaultValue and Scalable, so code written against those interfaces handles it
 * like other inputs.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValue;

/**
 * Input where the user draws a picture, for example a signature.
 */
public class DrawingInput extends FormInput implements HasFieldId, Scalable, HasDefaultValue {
    /**
     * Starts as FieldId.EMPTY rather than null, so getFieldId returns null only if null is passed
     * to setFieldId.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private String defaultValue;
    /**
     * Transient, so Java serialization and default Gson leave it out, and the scale type is not
     * carried with a saved form.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private DrawingInput() {
    }

    public DrawingInput(NorranexButton button) {
        super(button);
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }
}
