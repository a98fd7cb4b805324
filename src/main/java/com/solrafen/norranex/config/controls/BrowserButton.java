/*
 * Holds the settings a browser button needs to show web content. The content can be a URL or HTML,
 * either given directly or taken from a field, or a zip file source with an index path. Flags
 * cover opening a new tab, file download and cookie confirmation. The static helpers find a
 * BrowserButton either directly or one level inside a wrapping control.
 */
package com.solrafen.norranex.config.controls;

import java.util.HashMap;

public class BrowserButton extends NorranexButton {
    /**
     * String settings start empty rather than null.
     */
    private String url = "";
    private String html = "";
    private String urlFieldId = "";
    private String htmlFieldId = "";
    private String zipFileUrl = "";
    private String codeSource = "";
    private String indexPath = "";
    private String type = "";
    private HashMap<String, String> data = null;
    private boolean newWebTab;
    private boolean fileDownload;
    private boolean isNeedCookieConfirmation;

    public BrowserButton() {
    }

    public BrowserButton(NorranexButton ctrl) {
        super(ctrl);
    }

    /**
     * Sets only the control id; every other setting keeps its default.
     */
    public BrowserButton(final String id) {
        setControlId(id);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return this.html;
    }

    public void setUrlFieldId(final String urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public String getUrlFieldId() {
        return urlFieldId;
    }

    public void setHtmlFieldId(final String htmlFieldId) {
        this.htmlFieldId = htmlFieldId;
    }

    public String getHtmlFieldId() {
        return this.htmlFieldId;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNewWebTab() {
        return newWebTab;
    }

    public void setNewWebTab(boolean newWebTab) {
        this.newWebTab = newWebTab;
    }

    public boolean isFileDownload() {
        return fileDownload;
    }

    public void setFileDownload(boolean fileDownload) {
        this.fileDownload = fileDownload;
    }

    /**
     * Returns ctrl itself when it is a BrowserButton, otherwise its wrapped control when that one
     * is, and null otherwise. Only one level of wrapping is checked, so a BrowserButton wrapped
     * twice is not found.
     */
    public static BrowserButton getBrowserControl(Control ctrl) {
        if (ctrl instanceof BrowserButton) {
            return (BrowserButton) ctrl;
        } else {
            Control wrapped = ctrl.getWrappedControl();
            if (wrapped instanceof BrowserButton)
                return (BrowserButton) wrapped;
        }
        return null;
    }

    /**
     * Follows the same single-level unwrapping rule as getBrowserControl.
     */
    public static boolean isBrowserControl(Control ctrl) {
        return getBrowserControl(ctrl) != null;
    }

    public boolean isNeedCookieConfirmation() {
        return isNeedCookieConfirmation;
    }

    /**
     * Has a different name from its getter isNeedCookieConfirmation but writes the same flag.
     */
    public void setCookieConfirmation(boolean isNeed) {
        this.isNeedCookieConfirmation = isNeed;
    }
}
