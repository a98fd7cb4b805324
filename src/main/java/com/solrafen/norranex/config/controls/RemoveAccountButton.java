package com.solrafen.norranex.config.controls;

/**
 * Button that removes the signed-in user's account.
 */
public class RemoveAccountButton extends NorranexButton {

    public RemoveAccountButton(NorranexButton button) {
        super(button);
    }
}
