/*
 * Gson maps "result" into OAuthData, which holds the sign-in page URL and the user; getData
 * returns that object as parsed.
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of "startOAuth": {"result": {"authenticationUrl": "...", "user": {...}}}.
 */
public class StartOAuthResponse {
    @SerializedName("result")
    private OAuthData data;

    public OAuthData getData() {
        // Null when the reply has no "result" object, so callers must check before reading the URL
        // or the user.
        return data;
    }

    public static class OAuthData {
        /**
         * The provider's sign-in page, shown in the OAuth dialog.
         */
        @SerializedName("authenticationUrl")
        private String authenticationUrl;
        /**
         * The user that is logged in once the provider calls back with success.
         */
        @SerializedName("user")
        private NorranexUser user;

        public String getAuthenticationUrl() {
            return authenticationUrl;
        }

        public NorranexUser getUser() {
            return user;
        }
    }
}
