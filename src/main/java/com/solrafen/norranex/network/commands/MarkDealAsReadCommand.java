/*
 * Builds the "markDealAsRead" request and reads its reply. The builder takes the endpoint in its
 * constructor, sets it on the request in build(), and adds the deal, app, user and device values.
 * The JSON reply is parsed into Response, whose getData() unwraps result.value.
 */
package com.solrafen.norranex.network.commands;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Tells the server that the user opened a deal, so it no longer counts as unread for that user.
 */
public class MarkDealAsReadCommand extends BaseApiRequest<MarkDealAsReadCommand.Response> {

    @Override
    public String getCommand() {
        return "markDealAsRead";
    }

    @Override
    public Class<Response> getResponseType() {
        return Response.class;
    }

    /**
     * Reply of "markDealAsRead": {"result": {"value": ...}}.
     */
    public static class Response {
        @SerializedName("result")
        private ValueWrapper result;

        public String getData() {
            // Null when result is absent, so a reply without "result" gives null rather than an
            // exception.
            return result != null ? result.value : null;
        }

        /**
         * Mirrors the inner object {"value": ...}.
         */
        private static class ValueWrapper {
            @SerializedName("value")
            String value;
        }
    }

    public static class Builder extends RequestBuilder<MarkDealAsReadCommand> {
        private final String apiEndpoint;
        private String dealId;
        private String appId;
        /**
         * An int, so userId is 0 when setUserId is never called and is boxed into a non-null
         * Integer for addNotNullParam.
         */
        private int userId;
        private String deviceId;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setDealId(String dealId) {
            this.dealId = dealId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public MarkDealAsReadCommand build() {
            MarkDealAsReadCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            addNotNullParam("dealId", dealId, params);
            addNotNullParam("appId", appId, params);
            addNotNullParam("userId", userId, params);
            addNotNullParam("deviceId", deviceId, params);
            return request;
        }

        @Override
        protected MarkDealAsReadCommand createNewCommand() {
            return new MarkDealAsReadCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
