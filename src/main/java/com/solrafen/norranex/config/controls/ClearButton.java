package com.solrafen.norranex.config.controls;

/**
 * Button that empties the inputs of its form (JSON "Clear").
 */
public class ClearButton extends NorranexButton {

    public ClearButton(NorranexButton button) {
        super(button);
    }
}
