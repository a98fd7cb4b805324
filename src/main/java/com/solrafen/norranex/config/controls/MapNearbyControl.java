/*
 * Map control holding only inherited state, optionally given a control id.
 */
package com.solrafen.norranex.config.controls;

public class MapNearbyControl extends NorranexButton {

    public MapNearbyControl(String controlId) {
        setControlId(controlId);
    }

    public MapNearbyControl() {
    }
}
