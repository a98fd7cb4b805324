/*
 * Single-method callback, so a lambda can implement it.
 */
package com.solrafen.norranex.ui.listeners;

/**
 * Told each time the user changes a value.
 */
public interface UserInputListener {
    void onUserInput();
}
