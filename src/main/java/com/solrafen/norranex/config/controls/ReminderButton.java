package com.solrafen.norranex.config.controls;

/**
 * Button that shows the user's reminders on a screen of its own.
 */
public class ReminderButton extends NorranexButton {

    public ReminderButton(NorranexButton button) {
        super(button);
    }
}
