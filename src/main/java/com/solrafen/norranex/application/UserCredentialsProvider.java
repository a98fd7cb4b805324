/*
 * getUserInfo reads back what storeUserInfo stored, and clear empties the store.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.config.UserLoginInfo;

/**
 * Keeps the logged-in user of the loaded app.
 */
public interface UserCredentialsProvider {

    UserLoginInfo getUserInfo();

    /**
     * Storing null clears the stored user.
     */
    void storeUserInfo(UserLoginInfo userInfo);

    void clear();
}
