/*
 * Holds a fixed address and subject for a photo-email button as plain strings, alongside
 * NorranexButton's settings.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that takes a photo and emails it to a fixed address.
 */
public class EmailPhotoButton extends NorranexButton {
    /**
     * Both are empty strings after either constructor, so an unset subject reads as "" rather than
     * null.
     */
    private String emailAddress = "";
    private String subject = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private EmailPhotoButton() {
    }

    public EmailPhotoButton(NorranexButton button) {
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
}
