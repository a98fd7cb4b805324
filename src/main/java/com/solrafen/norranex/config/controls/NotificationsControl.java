/*
 * Button control adding no state; the id constructor only sets its id.
 */
package com.solrafen.norranex.config.controls;

public class NotificationsControl extends NorranexButton {
    public NotificationsControl(String controlId) {
        setControlId(controlId);
    }

    public NotificationsControl() {
    }
}
