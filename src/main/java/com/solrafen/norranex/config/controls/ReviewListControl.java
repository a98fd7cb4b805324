/*
 * Has no settings, so it is built with no arguments.
 */
package com.solrafen.norranex.config.controls;

/**
 * Screen that lists the reviews of a business.
 */
public class ReviewListControl extends NorranexButton {

    public ReviewListControl() {
    }
}
