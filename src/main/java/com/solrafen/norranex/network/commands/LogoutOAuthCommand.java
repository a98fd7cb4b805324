/*
 * Builds the logoutOAuth request, whose reply is parsed as UserLogoutResponse. The builder sends
 * userId and deviceId on every request, and adds consumerId and datasourceId only when they carry
 * a value. Build throws if deviceId is null.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.UserLogoutResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogoutOAuthCommand extends BaseApiRequest<UserLogoutResponse> {
    @Override
    public Class<UserLogoutResponse> getResponseType() {
        return UserLogoutResponse.class;
    }

    @Override
    public String getCommand() {
        return "logoutOAuth";
    }

    public static class Builder<T extends Builder> extends RequestBuilder<LogoutOAuthCommand> {
        /**
         * A primitive, so it is 0 when setUserId is never called, and the not-null check on it
         * always passes.
         */
        private int userId;
        private String consumerId;
        private Integer datasourceId;
        private String deviceId;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public LogoutOAuthCommand build() {
            LogoutOAuthCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            addNotNullParam("userId", userId, params);
            // isBlank treats null, empty and whitespace-only strings alike, so "  " is left out
            // rather than sent.
            if (!StringUtils.isBlank(consumerId)) {
                addNotNullParam("consumerId", consumerId, params);
            }
            // Stays null until setDatasourceId is called, so the key is absent by default.
            if (datasourceId != null) {
                addNotNullParam("datasourceId", datasourceId, params);
            }
            // Put last, so a null deviceId throws NullPointerException after the other parameters
            // are already in the map.
            addNotNullParam("deviceId", deviceId, params);
            return request;
        }

        @Override
        protected LogoutOAuthCommand createNewCommand() {
            return new LogoutOAuthCommand();
        }

        public Builder setDatasourceId(int datasourceId) {
            this.datasourceId = datasourceId;
            return this;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
