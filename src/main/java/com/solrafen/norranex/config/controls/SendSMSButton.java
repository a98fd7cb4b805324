/*
 * Keeps a fixed phone number and message text, plus the ids of the fields that can supply each,
 * all as strings.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that writes a text message. The field ids keep their angle brackets.
 */
public class SendSMSButton extends NorranexButton {
    /**
     * All four default to "", and the initializers run after super(button), so a copied button
     * starts empty; unlike EmailButton, the field ids here include their angle brackets, so the
     * two formats differ when ids are compared across them.
     */
    private String phoneNumber = "";
    private String phoneFieldId = "";
    private String messageText = "";
    private String messageTextFieldId = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private SendSMSButton() {
    }

    public SendSMSButton(NorranexButton button) {
        super(button);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setMessageTextFieldId(String messageTextFieldId) {
        this.messageTextFieldId = messageTextFieldId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMessageTextFieldId() {
        return messageTextFieldId;
    }
}
