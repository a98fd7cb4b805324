/*
 * A single call; failures reach the caller as NorranexApiException.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.network.exceptions.NorranexApiException;

/**
 * Loads the app info of the module it was built for and sets it on that module.
 */
public interface AppInfoLoader {

    void loadAppInfo() throws NorranexApiException;
}
