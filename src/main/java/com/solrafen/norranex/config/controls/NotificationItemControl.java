/*
 * Button control adding no state; the id constructor only sets its id.
 */
package com.solrafen.norranex.config.controls;

public class NotificationItemControl extends NorranexButton {
    public NotificationItemControl(String controlId) {
        setControlId(controlId);
    }

    public NotificationItemControl() {
    }
}
