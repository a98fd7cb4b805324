/*
 * Stores a document-upload input's settings as plain properties: two bound field ids, a storage
 * name, an import flag, the accepted document type, a flag for added elements and a help message
 * mode and URL. Every getter returns the stored value as is. The only defaults are the empty field
 * ids, the INVALID type, NOT_SHOW and FIT_XY set by the field initializers. These run after
 * super(button), so a copy built from another button starts from them and not from the source.
 */
package com.solrafen.norranex.config.controls;

import android.widget.ImageView;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.HelpMessageMode;

/**
 * Input that adds a document (a PDF, or a file of any type) and uploads it to cloud storage.
 */
public class DocumentUploadInput extends FormInput implements Scalable {
    private FieldId urlFieldId = FieldId.EMPTY;
    private FieldId imageFieldId = FieldId.EMPTY;
    private String cloudStorage;
    private boolean useForImport;
    /**
     * INVALID until setDocumentType is called, so an unconfigured input matches neither PDF nor
     * ANY.
     */
    private DocumentType documentType = DocumentType.INVALID;
    private boolean showActionForAddedElements;
    private HelpMessageMode helpMessageMode = HelpMessageMode.NOT_SHOW;
    private String helpMessageUrl;
    /**
     * Transient, so Java serialization and Gson's default settings skip it, and a read-back input
     * does not carry the saved scale type; FIT_XY is the same fallback
     * ImageScaleType.parseFromJson gives for a missing key.
     */
    private transient ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private DocumentUploadInput() {
    }

    public DocumentUploadInput(NorranexButton button) {
        super(button);
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public boolean isUseForImport() {
        return useForImport;
    }

    public void setUseForImport(boolean useForImport) {
        this.useForImport = useForImport;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * No null check: passing null replaces the INVALID default with null.
     */
    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public boolean isShowActionForAddedElements() {
        return showActionForAddedElements;
    }

    public void setShowActionForAddedElements(boolean showActionForAddedElements) {
        this.showActionForAddedElements = showActionForAddedElements;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    @Override
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    /**
     * Which documents the input takes: only PDFs, any file, or none when the config names
     * another type.
     */
    public enum DocumentType {
        PDF, ANY, INVALID
    }
}
