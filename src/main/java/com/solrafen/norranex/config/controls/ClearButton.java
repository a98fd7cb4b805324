/*
 * Wraps a NorranexButton as the button that clears its form; it has no settings of its own.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that empties the inputs of its form (JSON "Clear").
 */
public class ClearButton extends NorranexButton {

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private ClearButton() {
    }

    public ClearButton(NorranexButton button) {
        super(button);
    }
}
