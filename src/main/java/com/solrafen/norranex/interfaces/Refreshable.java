/*
 * No arguments and no result; how and when the reload finishes is up to the view.
 */
package com.solrafen.norranex.interfaces;

/**
 * A view that reloads its own data on request.
 */
public interface Refreshable {
    void refresh();
}
