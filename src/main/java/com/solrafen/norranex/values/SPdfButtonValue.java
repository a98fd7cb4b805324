/*
 * Extends an image value with three URL strings: one for a PDF and one each for the image shown
 * before and after it is loaded. All three are plain fields with accessors.
 */
package com.solrafen.norranex.values;

public class SPdfButtonValue extends SImageValue {
    private static final long serialVersionUID = -4775283974110137347L;
    private String pdfUrl;
    private String notLoadedImageUrl;
    private String loadedImageUrl;

    public SPdfButtonValue() {
    }

    public SPdfButtonValue(String controlId) {
        super(controlId);
    }

    @Override
    public SPdfButtonValue clone(String newControlId) {
        // The new control id is passed to the constructor, and the inherited copyTo then copies
        // the image state. The three URL fields are private to this class, so they are assigned
        // directly afterwards.
        SPdfButtonValue newItem = new SPdfButtonValue(newControlId);
        copyTo(newItem);

        newItem.pdfUrl = this.pdfUrl;
        newItem.notLoadedImageUrl = this.notLoadedImageUrl;
        newItem.loadedImageUrl = this.loadedImageUrl;

        return newItem;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getNotLoadedImageUrl() {
        return notLoadedImageUrl;
    }

    public void setNotLoadedImageUrl(String notLoadedImageUrl) {
        this.notLoadedImageUrl = notLoadedImageUrl;
    }

    public String getLoadedImageUrl() {
        return loadedImageUrl;
    }

    public void setLoadedImageUrl(String loadedImageUrl) {
        this.loadedImageUrl = loadedImageUrl;
    }
}
