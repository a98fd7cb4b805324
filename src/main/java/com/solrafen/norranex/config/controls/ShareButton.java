/*
 * Holds a share button's address, subject and message, a list of share options and two flags. The
 * options list has no setter: getShareOptions returns the live list itself, so callers fill or
 * change it in place.
 */
package com.solrafen.norranex.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that shares a message, optionally with a screenshot, by the configured share options.
 */
public class ShareButton extends NorranexButton {
    /**
     * The three strings start as "" rather than null.
     */
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    /**
     * A new empty list per instance after either constructor, never shared between buttons, so
     * items added through getShareOptions stay with this button.
     */
    private List<String> shareOptions = new ArrayList<>();
    private boolean attachScreenshot;
    private boolean sharePredefinedOnly;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private ShareButton() {
    }

    public ShareButton(NorranexButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public boolean isAttachScreenshot() {
        return attachScreenshot;
    }

    public void setAttachScreenshot(boolean attachScreenshot) {
        this.attachScreenshot = attachScreenshot;
    }

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }

    public void setSharePredefinedOnly(boolean sharePredefinedOnly) {
        this.sharePredefinedOnly = sharePredefinedOnly;
    }
}
