/*
 * Adds no fields to NorranexButton; its class type alone tells this control apart.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that shows the user's reminders on a screen of its own.
 */
public class ReminderButton extends NorranexButton {

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private ReminderButton() {
    }

    public ReminderButton(NorranexButton button) {
        super(button);
    }
}
