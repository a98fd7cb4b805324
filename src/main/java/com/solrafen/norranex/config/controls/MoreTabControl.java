/*
 * Built from a control id alone, with no source button to copy from.
 */
package com.solrafen.norranex.config.controls;

/**
 * Screen that lists the tabs that do not fit in the bottom navigation.
 */
public class MoreTabControl extends NorranexButton {

    public MoreTabControl(String controlId) {
        setControlId(controlId);
    }
}
