/*
 * Gets the details of the login as one UserLoginInfo object.
 */
package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.config.UserLoginInfo;

/**
 * Told when a user has logged in.
 */
public interface LoginListener {
    void onLogin(UserLoginInfo userLoginInfo);
}
