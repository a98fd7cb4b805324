package com.solrafen.norranex.config.controls;

/**
 * Button that puts the inputs of its form back to their default values (JSON "ClearButton").
 */
public class ResetButton extends NorranexButton {

    public ResetButton(NorranexButton button) {
        super(button);
    }
}
