/*
 * Adds no state to NorranexButton; its type alone tells this control apart from a plain button.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that asks the server to send the user a new password.
 */
public class ForgotPasswordButton extends NorranexButton {

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private ForgotPasswordButton() {
    }

    public ForgotPasswordButton(NorranexButton button) {
        super(button);
    }
}
