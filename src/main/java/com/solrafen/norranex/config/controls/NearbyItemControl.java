/*
 * Button control adding no state; the id constructor only sets its id.
 */
package com.solrafen.norranex.config.controls;

public class NearbyItemControl extends NorranexButton {
    public NearbyItemControl(String controlId) {
        setControlId(controlId);
    }

    public NearbyItemControl() {
    }
}
