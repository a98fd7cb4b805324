/*
 * Button-based control that adds no state; its id constructor only sets the control id.
 */
package com.solrafen.norranex.config.controls;

public class NearbyBusinessListControl extends NorranexButton {
    public NearbyBusinessListControl(String controlId) {
        setControlId(controlId);
    }

    public NearbyBusinessListControl() {
    }
}
