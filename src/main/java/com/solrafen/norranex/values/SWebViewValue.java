/*
 * Web view control value holding a URL, inline HTML, a code source, a zip file URL with an index
 * path, and flags for a new tab and for PDF viewing. It does not override addValueFieldToJSON, so
 * toJson writes only the control id and the text value, not these fields. copyTo copies all seven
 * fields after the SValue ones. clone relies on copyTo, so a copy keeps those fields under a new
 * control id.
 */
package com.solrafen.norranex.values;

public class SWebViewValue extends SValue {

    private static final long serialVersionUID = -342185208536609546L;

    private boolean newWebTab;
    private boolean isPDFViewer;

    private String url;
    private String html;

    private String codeSource;

    private String zipFileUrl;
    private String indexPath;

    /**
     * Any field added to this class must also be copied here, or clone will leave it unset in the
     * copy.
     */
    protected final void copyTo(SWebViewValue newInstance) {
        super.copyTo(newInstance);
        newInstance.newWebTab = this.newWebTab;
        newInstance.isPDFViewer = this.isPDFViewer;
        newInstance.url = this.url;
        newInstance.html = this.html;
        newInstance.codeSource = this.codeSource;
        newInstance.zipFileUrl = this.zipFileUrl;
        newInstance.indexPath = this.indexPath;
    }


    public SWebViewValue() {
        super();
    }

    public SWebViewValue(String aControlID) {
        super(aControlID);
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isPDFViewer() {
        return isPDFViewer;
    }

    public void setPDFViewer(boolean PDFViewer) {
        isPDFViewer = PDFViewer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public @Override
    SWebViewValue clone(String newControlId) {
        SWebViewValue newInstance = new SWebViewValue();
        copyTo(newInstance);
        newInstance.setControlId(newControlId);
        return newInstance;
    }

}
