/*
 * A plain holder for one QR code entry; both fields start as empty strings, so an unset code reads
 * "" rather than null.
 */
package com.solrafen.norranex.network.transferobjects;

/**
 * One code of the app's "getQRCodes" list: its tag and its (possibly encrypted) content.
 */
public class QRCode {
    private String tag = "";
    private String content = "";

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
