/*
 * Stores the id of the target control as a plain string; nothing here checks that the id exists.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that goes to another control of the app, named by its control id.
 */
public class NavigationButton extends NorranexButton {
    /**
     * Null until setReferControlId is called, unlike the empty-string defaults of several other
     * buttons.
     */
    private String referControlId;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private NavigationButton() {
    }

    public NavigationButton(NorranexButton button) {
        super(button);
    }

    public String getReferControlId() {
        return referControlId;
    }

    public void setReferControlId(String referControlId) {
        this.referControlId = referControlId;
    }
}
