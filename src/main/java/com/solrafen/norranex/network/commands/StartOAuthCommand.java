/*
 * Builds the request for the server's "startOAuth" command, whose reply is parsed into
 * StartOAuthResponse. A caller sets ids on the Builder. build() then takes the command from the
 * base builder, gives it the endpoint passed to the Builder's constructor, and writes the ids into
 * the command's params map.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.StartOAuthResponse;

import java.util.Map;

/**
 * Sends "startOAuth"; the reply holds the provider page to show and the user it signs in.
 */
public class StartOAuthCommand extends BaseApiRequest<StartOAuthResponse> {
    @Override
    public Class<StartOAuthResponse> getResponseType() {
        return StartOAuthResponse.class;
    }

    @Override
    public String getCommand() {
        return "startOAuth";
    }

    public static class Builder extends RequestBuilder<StartOAuthCommand> {
        private Integer dataSourceId;
        private Integer consumerId;
        private String deviceId;
        /**
         * A primitive, so it is 0 until setUserId is called, and build() sends it either way.
         */
        private int userId;
        private String apiEndpoint;

        /**
         * The endpoint is kept until build(), which sets it on the command it returns.
         */
        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setDataSourceId(Integer dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder setConsumerId(Integer consumerId) {
            this.consumerId = consumerId;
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
        public StartOAuthCommand build() {
            StartOAuthCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            // A login button starts OAuth for its consumer, a data source for itself; the other
            // one is left out.
            addNullableParam("dataSourceId", dataSourceId, params);
            addNullableParam("consumerId", consumerId, params);
            addNotNullParam("deviceId", deviceId, params);
            // Put straight into the map, so "userId" is present in every request, as 0 when no id
            // was set.
            params.put("userId", userId);
            return request;
        }

        @Override
        protected StartOAuthCommand createNewCommand() {
            return new StartOAuthCommand();
        }

        @Override
        protected String getAppState() {
            // No app state for this command; only the login builder returns one that the caller
            // set.
            return null;
        }
    }
}
