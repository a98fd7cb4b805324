/*
 * Carries no settings beyond NorranexButton's; its class alone sets the control apart.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that puts the inputs of its form back to their default values (JSON "ClearButton").
 */
public class ResetButton extends NorranexButton {

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private ResetButton() {
    }

    public ResetButton(NorranexButton button) {
        super(button);
    }
}
