/*
 * Holds what a call button dials: a fixed phone number, a form field whose value is the number, or
 * both; each is "" until set.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that calls a fixed phone number or the number in a field of the form.
 */
public class CallButton extends NorranexButton {
    private String phoneNumber = "";
    private String phoneFieldId = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private CallButton() {
    }

    /**
     * Passes the parsed base button to NorranexButton's constructor; the number and field id are
     * set afterwards.
     */
    public CallButton(NorranexButton button) {
        super(button);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }
}
