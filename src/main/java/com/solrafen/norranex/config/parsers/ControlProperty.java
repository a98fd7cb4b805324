/*
 * Holds string constants only; the private constructor keeps the class from being instantiated.
 */
package com.solrafen.norranex.config.parsers;

/**
 * Keys of a control's JSON that the parsers share.
 */
public final class ControlProperty {

    /**
     * The array of child controls of a page, form or tab.
     */
    public static final String CONTROLS = "controls";

    private ControlProperty() {
    }
}
