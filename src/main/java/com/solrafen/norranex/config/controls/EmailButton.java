/*
 * Keeps an email button's fixed address and fixed text, plus the ids of the fields that can supply
 * each, all as plain strings.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that writes an email to a fixed address or to the address in a field of the form. Field
 * ids are kept without angle brackets.
 */
public class EmailButton extends NorranexButton {
    /**
     * All four start as empty strings, not null, and the initializers run after super(button), so
     * every constructor leaves them empty until set; callers can test isEmpty() without a null
     * check unless a setter was given null.
     */
    private String emailAddress = "";
    private String emailFieldId = "";
    private String emailTextFieldId = "";
    private String emailText = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private EmailButton() {
    }

    public EmailButton(NorranexButton button) {
        super(button);
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public void setEmailTextFieldId(String emailTextFieldId) {
        this.emailTextFieldId = emailTextFieldId;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }

    public String getEmailText() {
        return emailText;
    }
}
