/*
 * A Transition fixed to Direction.FORWARD that takes its actionFrom from the form being left.
 */
package com.solrafen.norranex.navigation.transaction;

import com.solrafen.norranex.navigation.Direction;
import com.solrafen.norranex.navigation.FormManager;

/**
 * A new form opened on top of the current one in the same tab.
 */
public class Forward extends Transition {

    public Forward(FormManager.FormEntry from, FormManager.FormEntry to) {
        // With no form on screen, from is null and so is actionFrom; the check keeps the first
        // form from failing to open.
        super(from, to, Direction.FORWARD, from != null ? from.action : null);
    }
}
