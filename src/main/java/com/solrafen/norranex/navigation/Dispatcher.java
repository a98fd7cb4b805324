/*
 * Contract for showing a transition on the screen in front; FormManager hands its moves to one.
 */
package com.solrafen.norranex.navigation;

import com.solrafen.norranex.navigation.transaction.Transition;

/**
 * Shows the form a transition leads to, on the screen that is in the foreground.
 */
public interface Dispatcher {
    void dispatch(Transition transition);
}
