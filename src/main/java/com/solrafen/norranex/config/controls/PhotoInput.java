/*
 * Adds a default value and image scaling to BasePhotoInput, reachable through HasDefaultValue and
 * Scalable.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.solrafen.norranex.interfaces.HasDefaultValue;

/**
 * Input that takes a photo or picks one from the library.
 */
public class PhotoInput extends BasePhotoInput implements Scalable, HasDefaultValue {
    /**
     * Null until setDefaultValue is called, so callers of getDefaultValue must handle null.
     */
    private String defaultValue;
    /**
     * Transient, so Java serialization and default Gson skip it, and a read-back input does not
     * carry the scale type.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private PhotoInput() {
    }

    public PhotoInput(NorranexButton button) {
        super(button);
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
