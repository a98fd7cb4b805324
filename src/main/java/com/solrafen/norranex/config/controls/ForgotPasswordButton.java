package com.solrafen.norranex.config.controls;

/**
 * Button that asks the server to send the user a new password.
 */
public class ForgotPasswordButton extends NorranexButton {

    public ForgotPasswordButton(NorranexButton button) {
        super(button);
    }
}
