/*
 * Stores an image control's source field, ratio flag and scaling. The field set through
 * setImageFieldId is the one HasFieldId.getFieldId returns, so generic field-bound code reaches
 * the image field through that interface.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.solrafen.norranex.config.FieldId;

/**
 * Picture on a page, from a fixed URL or from a data source field.
 */
public class Image extends NorranexButton implements HasFieldId, Scalable {
    /**
     * EMPTY rather than null by default, also after super(button).
     */
    private FieldId imageFieldId = FieldId.EMPTY;
    private boolean keepOriginalRatio;
    /**
     * Transient, so Java serialization and default Gson skip it, and the scale type does not
     * survive a round trip.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private Image() {
    }

    public Image(NorranexButton button) {
        super(button);
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    @Override
    public FieldId getFieldId() {
        return imageFieldId;
    }

    public void setKeepOriginalRatio(boolean keepOriginalRatio) {
        this.keepOriginalRatio = keepOriginalRatio;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }
}
