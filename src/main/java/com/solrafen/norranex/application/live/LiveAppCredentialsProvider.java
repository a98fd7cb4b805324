/*
 * Only supplies the preferences key; reading and writing the stored user is inherited from the
 * base provider.
 */
package com.solrafen.norranex.application.live;

import com.solrafen.norranex.application.AbstractSettingsUserCredentialsProvider;

/**
 * Keeps the user of the live app in the "userInfo" preferences.
 */
class LiveAppCredentialsProvider extends AbstractSettingsUserCredentialsProvider {

    @Override
    protected String getUserInfoKey() {
        return "userInfo";
    }
}
