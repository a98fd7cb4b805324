/*
 * Adds a subscriber-only flag to NorranexButton and reports it through AvailableForSubscribers, so
 * access checks can treat this button like any other control with that interface.
 */
package com.solrafen.norranex.config.controls;

/**
 * Button that opens its own pages of controls.
 */
public class CustomButton extends NorranexButton implements AvailableForSubscribers {
    private boolean availableForSubscribersOnly = false;

    /** For NorranexObjectMapper, which reads a queued submit's form back. */
    private CustomButton() {
    }

    /**
     * The flag starts false here too, because its initializer runs after super(button), whatever
     * the source button held.
     */
    public CustomButton(NorranexButton button) {
        super(button);
    }

    public void setAvailableForSubscribersOnly(boolean availableForSubscribersOnly) {
        this.availableForSubscribersOnly = availableForSubscribersOnly;
    }

    @Override
    public boolean isAvailableForSubscribersOnly() {
        return availableForSubscribersOnly;
    }
}
