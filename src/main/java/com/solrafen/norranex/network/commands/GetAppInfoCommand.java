/*
 * Builds the "getAppInfo" request from an app id fixed at construction, plus an optional user id,
 * device id and device type set through chained setters. build() writes them into the params map
 * of the command from super.build().
 */
package com.solrafen.norranex.network.commands;

import java.util.Map;

/**
 * Sends "getAppInfo"; the reply holds the app info under "info". Sent through NewNorranexRequestor,
 * which returns the raw reply, so there is no response type.
 */
public class GetAppInfoCommand extends BaseApiRequest {

    @Override
    public String getCommand() {
        return "getAppInfo";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends RequestBuilder<GetAppInfoCommand> {
        private final long appDbId;
        /**
         * userId and deviceType are Integers, so they stay null when their setters are never
         * called; appDbId, by contrast, is a long and always put.
         */
        private Integer userId;
        private String deviceId;
        private Integer deviceType;

        public Builder(long appDbId) {
            this.appDbId = appDbId;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        @Override
        public GetAppInfoCommand build() {
            GetAppInfoCommand request = super.build();
            Map<String, Object> params = request.getParams();
            params.put("appDbId", appDbId);
            addNullableParam("userId", userId, params);
            // deviceId alone goes through addNotNullParam, while userId and deviceType go through
            // addNullableParam.
            addNotNullParam("deviceId", deviceId, params);
            addNullableParam("deviceType", deviceType, params);
            return request;
        }

        @Override
        protected GetAppInfoCommand createNewCommand() {
            return new GetAppInfoCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
