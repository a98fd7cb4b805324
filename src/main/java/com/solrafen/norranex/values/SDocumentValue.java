/*
 * Adds a preview path to a file value. createEmpty gives a value flagged empty, and clone copies
 * the base fields, path and preview path into a new instance under the given control id.
 */
package com.solrafen.norranex.values;

public class  SDocumentValue extends SFileValue {
    private static final long serialVersionUID = -6930641841420424624L;

    public static SDocumentValue createEmpty() {
        SDocumentValue value = new SDocumentValue();
        value.setEmpty(true);
        return value;
    }

    private String previewPath;

    public SDocumentValue() {
        super();
    }

    /**
     * Runs the file-level copy before setting the preview path, so the clone carries both paths.
     */
    protected final void copyTo(SDocumentValue clone) {
        super.copyTo(clone);
        clone.setPreviewPath(getPreviewPath());
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    @Override
    public SDocumentValue clone(String defaultControlId) {
        SDocumentValue result = new SDocumentValue();
        copyTo(result);
        result.setControlId(defaultControlId);
        return result;
    }
}
