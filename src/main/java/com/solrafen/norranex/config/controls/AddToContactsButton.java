/*
 * Holds the ids of the form fields whose values make up a new contact: name, address, phone,
 * email, company and home page. Each id starts as an empty string, so an id that is never set
 * reads as "" rather than null. Callers set the ids through the setters after building the button
 * from its base NorranexButton.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that adds a contact built from fields of the form. Field ids are kept without angle
 * brackets.
 */
public class AddToContactsButton extends NorranexButton {
    private String nameFieldId = "";
    private String addressFieldId = "";
    private String phoneFieldId = "";
    private String emailFieldId = "";
    private String companyFieldId = "";
    private String homePageFieldId = "";

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private AddToContactsButton() {
    }

    /**
     * Hands the already parsed base button to NorranexButton's constructor; the field ids are set
     * afterwards through the setters.
     */
    public AddToContactsButton(NorranexButton button) {
        super(button);
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public void setAddressFieldId(String addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public void setCompanyFieldId(String companyFieldId) {
        this.companyFieldId = companyFieldId;
    }

    public void setHomePageFieldId(String homePageFieldId) {
        this.homePageFieldId = homePageFieldId;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }

    public String getHomePageFieldId() {
        return homePageFieldId;
    }
}
