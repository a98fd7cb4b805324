/*
 * Adds no fields; its class alone marks a sign-up button among NorranexButton controls.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that signs the user up with the values of its form.
 */
public class SignupButton extends NorranexButton {

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private SignupButton() {
    }

    public SignupButton(NorranexButton button) {
        super(button);
    }
}
