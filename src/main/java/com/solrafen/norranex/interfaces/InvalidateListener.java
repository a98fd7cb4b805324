/*
 * The sender is passed as a plain Object, so listeners check its type themselves.
 */
package com.solrafen.norranex.interfaces;

/**
 * Told when the data behind sender changed and what shows it must be reloaded.
 */
public interface InvalidateListener {
    void invalidated(Object sender);
}
