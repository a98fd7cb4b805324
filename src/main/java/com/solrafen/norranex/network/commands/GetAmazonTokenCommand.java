/*
 * Builds the "getAmazonToken" request from an app id and a device id fixed at construction. The
 * builder has no setters, so new Builder(a, d).build() is its whole use.
 */
package com.solrafen.norranex.network.commands;

import java.util.Map;

/**
 * Sends "getAmazonToken"; the reply holds identityId and token under "result". Sent through
 * NewNorranexRequestor, which returns the raw reply, so there is no response type.
 */
public class GetAmazonTokenCommand extends BaseApiRequest {

    @Override
    public String getCommand() {
        return "getAmazonToken";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class Builder extends RequestBuilder<GetAmazonTokenCommand> {
        /**
         * Final and set only by the constructor, so build() always sends the values given there;
         * null ones reach addNotNullParam as null.
         */
        private final String appDbId;
        private final String deviceId;

        public Builder(String appDbId, String deviceId) {
            this.appDbId = appDbId;
            this.deviceId = deviceId;
        }

        @Override
        public GetAmazonTokenCommand build() {
            GetAmazonTokenCommand request = super.build();
            Map<String, Object> params = request.getParams();
            // build() fills the params map of the command from super.build() and returns it.
            addNotNullParam("appDbId", appDbId, params);
            addNotNullParam("deviceId", deviceId, params);
            return request;
        }

        @Override
        protected GetAmazonTokenCommand createNewCommand() {
            return new GetAmazonTokenCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
