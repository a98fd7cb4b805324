/*
 * Builds the request for the server's "verifyOAuth" command, which checks a user's sign-in to one
 * data source; the reply is parsed as a VerifyOAuthResponse. The caller sets the data source,
 * device and user ids. build() sets the endpoint given to the constructor on the base builder's
 * command and writes the ids into its params.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.VerifyOAuthResponse;

import java.util.Map;

/**
 * Sends "verifyOAuth"; the reply tells whether the user still has to sign in to the data source.
 */
public class VerifyOAuthCommand extends BaseApiRequest<VerifyOAuthResponse> {
    @Override
    public Class<VerifyOAuthResponse> getResponseType() {
        return VerifyOAuthResponse.class;
    }

    @Override
    public String getCommand() {
        return "verifyOAuth";
    }

    public static class Builder extends RequestBuilder<VerifyOAuthCommand> {
        /**
         * Boxed, so it stays null until set; unlike in startOAuth, build() passes it through
         * addNotNullParam.
         */
        private Integer dataSourceId;
        private String deviceId;
        private int userId;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setDataSourceId(Integer dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public VerifyOAuthCommand build() {
            VerifyOAuthCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            addNotNullParam("dataSourceId", dataSourceId, params);
            addNotNullParam("deviceId", deviceId, params);
            // Sent on every request, as 0 if setUserId was never called.
            params.put("userId", userId);
            return request;
        }

        @Override
        protected VerifyOAuthCommand createNewCommand() {
            return new VerifyOAuthCommand();
        }

        @Override
        protected String getAppState() {
            // No app state for this command.
            return null;
        }
    }
}
