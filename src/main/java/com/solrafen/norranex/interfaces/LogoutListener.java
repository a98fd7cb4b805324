/*
 * Carries no data; implementers look up whatever state they need themselves.
 */
package com.solrafen.norranex.interfaces;

/**
 * Told when the user has logged out.
 */
public interface LogoutListener {
    void onLogout();
}
