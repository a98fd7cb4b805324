/*
 * Declares the single setter through which a user-editable control gets its UserInputListener.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.ui.listeners.UserInputListener;

/**
 * A control whose value the user can change; the listener hears of each change.
 */
public interface SCanBeChanged {
    void setUserInputListener(UserInputListener listener);
}
