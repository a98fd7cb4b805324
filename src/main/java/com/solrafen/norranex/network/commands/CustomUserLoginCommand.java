/*
 * Builds the customLogin request, whose reply is parsed as UserLoginResponse. The builder gathers
 * login and password into a map that is sent as one JSON string, plus a few plain identifiers. The
 * inherited build fills in the common parameters first. An appState is required, and build throws
 * if it is missing.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.UserLoginResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomUserLoginCommand extends BaseApiRequest<UserLoginResponse> {
    @Override
    public Class<UserLoginResponse> getResponseType() {
        return UserLoginResponse.class;
    }

    @Override
    public String getCommand() {
        return "customLogin";
    }

    public static class Builder extends RequestBuilder<CustomUserLoginCommand> {
        private String operation;
        private String consumerId;
        private String appDbId;
        private String deviceId;
        private String appState;
        /**
         * Holds only the login and password keys. A repeated setter call replaces the earlier
         * value, and the same map is reused if build is called again.
         */
        private Map<String, String> fieldMap = new HashMap<>();
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setLogin(String login) {
            fieldMap.put("login", login);
            return this;
        }

        public Builder setPassword(String password) {
            fieldMap.put("password", password);
            return this;
        }

        public Builder setAppDbId(String appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder setAppState(String appState) {
            this.appState = appState;
            return this;
        }

        @Override
        public CustomUserLoginCommand build() {
            // The JSON object is made from the map's current entries. With login "ann" and
            // password "pw", setClause becomes {"login":"ann","password":"pw"}, in no fixed key
            // order.
            JSONObject json = new JSONObject(fieldMap);
            CustomUserLoginCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            // Checked after the base build, which has already added appState when it is non-null.
            // A null value throws NullPointerException here, so no command is returned.
            checkNotNull("appState", appState);
            Map<String, Object> params = request.getParams();
            // These four are put without null checks, unlike the fields that other builders pass
            // through addNotNullParam.
            params.put("operation", operation);
            params.put("consumerId", consumerId);
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);
            params.put("setClause", json.toString());
            return request;
        }

        @Override
        protected CustomUserLoginCommand createNewCommand() {
            return new CustomUserLoginCommand();
        }

        @Override
        protected String getAppState() {
            return appState;
        }
    }
}
