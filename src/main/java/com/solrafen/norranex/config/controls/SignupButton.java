package com.solrafen.norranex.config.controls;

/**
 * Button that signs the user up with the values of its form.
 */
public class SignupButton extends NorranexButton {

    public SignupButton(NorranexButton button) {
        super(button);
    }
}
