/*
 * Has no fields beyond NorranexButton's; only its class distinguishes the control.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that removes the signed-in user's account.
 */
public class RemoveAccountButton extends NorranexButton {

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private RemoveAccountButton() {
    }

    public RemoveAccountButton(NorranexButton button) {
        super(button);
    }
}
