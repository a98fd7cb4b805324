/*
 * Stores a video input's recording limits, bound field, thumbnail field and image scaling; it
 * exposes the field through HasFieldId and the scaling through Scalable.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.solrafen.norranex.config.FieldId;

/**
 * Input that records a video, up to maxDuration seconds at the configured quality, and shows its
 * thumbnail. The thumbnail field id is kept without angle brackets.
 */
public class VideoInput extends FormInput implements HasFieldId, Scalable {
    /**
     * 0 until setMaxDuration is called; there is no range check, so negative values are stored
     * too.
     */
    private int maxDuration;
    /**
     * MEDIUM until setRecordQuality is called, also after super(button).
     */
    private RecordQuality recordQuality = RecordQuality.MEDIUM;
    /**
     * FieldId.EMPTY rather than null by default, while thumbnailFieldId is a plain String that
     * starts null.
     */
    private FieldId fieldId = FieldId.EMPTY;
    private String thumbnailFieldId;
    /**
     * Transient, so Java serialization and default Gson leave it out, and the scale type is not
     * kept with a saved form.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private VideoInput() {
    }

    public VideoInput(NorranexButton button) {
        super(button);
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public RecordQuality getRecordQuality() {
        return recordQuality;
    }

    public void setRecordQuality(RecordQuality recordQuality) {
        this.recordQuality = recordQuality;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }

    public void setThumbnailFieldId(String thumbnailFieldId) {
        this.thumbnailFieldId = thumbnailFieldId;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }
}
