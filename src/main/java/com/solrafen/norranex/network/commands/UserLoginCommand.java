/*
 * Builds the request for the server's "login" command with app id, device id, email and password;
 * the reply is parsed as a UserLoginResponse. Unlike the other builders here, it keeps an app
 * state from setAppState and hands it back through getAppState. build() writes only the four ids
 * and credentials into the params, after setting the endpoint given to the constructor.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.UserLoginResponse;

import java.util.Map;

/**
 * Sends "login" with the user's email and password; the reply is parsed as a UserLoginResponse.
 */
public class UserLoginCommand extends BaseApiRequest<UserLoginResponse> {
    @Override
    public Class<UserLoginResponse> getResponseType() {
        return UserLoginResponse.class;
    }

    @Override
    public String getCommand() {
        return "login";
    }

    public static class Builder extends RequestBuilder<UserLoginCommand> {
        private String appId;
        private String appState;
        private String deviceId;
        private String email;
        private String password;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppState(String appState) {
            this.appState = appState;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public UserLoginCommand build() {
            // The command comes from the base builder first, so the endpoint and params are set on
            // that instance.
            UserLoginCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            addNotNullParam("appId", appId, params);
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("email", email, params);
            addNotNullParam("password", password, params);
            return request;
        }

        @Override
        protected UserLoginCommand createNewCommand() {
            return new UserLoginCommand();
        }

        @Override
        protected String getAppState() {
            // Returns what setAppState stored, or null when it was never called.
            return appState;
        }
    }
}
