/*
 * Configures an audio recording input: its maximum duration, its recording quality and the data
 * field it writes to. The defaults are MEDIUM quality and FieldId.EMPTY, so neither getter returns
 * null unless a setter was given null. maxDuration is 0 until it is set.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

/**
 * Input that records audio, up to maxDuration seconds at the configured quality.
 */
public class AudioInput extends FormInput implements HasFieldId {
    private int maxDuration;
    private RecordQuality recordQuality = RecordQuality.MEDIUM;
    private FieldId fieldId = FieldId.EMPTY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private AudioInput() {
    }

    public AudioInput(NorranexButton button) {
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
}
