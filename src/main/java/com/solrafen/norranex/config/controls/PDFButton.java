/*
 * Stores a PDF button's URL, its second image URL and a bound field id; the field id is exposed
 * through HasFieldId so field-bound code can find it.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

/**
 * Button that opens a PDF from a fixed URL or from a data source field. The second image is shown
 * once the PDF is loaded.
 */
public class PDFButton extends NorranexButton implements HasFieldId {
    /**
     * Both URLs are null until set, while fieldId starts at FieldId.EMPTY, so callers null-check
     * the URLs but not the field id.
     */
    private String url;
    private String imageUrl2;
    private FieldId fieldId = FieldId.EMPTY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private PDFButton() {
    }

    public PDFButton(NorranexButton button) {
        super(button);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }
}
