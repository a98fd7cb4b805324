/*
 * Builds the "sendSubscriptionInfo" request and reads its reply. The builder takes the endpoint in
 * its constructor and collects app, user, device and purchase details through chained setters.
 * build() sets the endpoint on the request from super.build() and writes the details into params.
 * The JSON reply is parsed into Response, whose getData() unwraps result.value.
 */
package com.solrafen.norranex.network.commands;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Sends "sendSubscriptionInfo": tells the server of a purchase made in the store, so it knows the
 * user's subscription or in-app product.
 */
public class SendSubscriptionInfoCommand extends BaseApiRequest<SendSubscriptionInfoCommand.Response> {
    @Override
    public Class<Response> getResponseType() {
        return Response.class;
    }

    @Override
    public String getCommand() {
        return "sendSubscriptionInfo";
    }

    /**
     * The reply: {"result": {"value": ...}}.
     */
    public static class Response {
        /**
         * Gson sets this private field by reflection; it is null when the reply has no "result"
         * key, and getData() then returns null.
         */
        @SerializedName("result")
        private ValueWrapper result;

        public String getData() {
            return result != null ? result.value : null;
        }

        private static class ValueWrapper {
            @SerializedName("value")
            String value;
        }
    }

    public static class SendSubscriptionInfoRequestBuilder extends RequestBuilder<SendSubscriptionInfoCommand> {
        /**
         * String fields start null and reach addNotNullParam unchanged when their setters are
         * skipped.
         */
        private String appDbId;
        private String userId;
        private String deviceId;
        /**
         * Put directly as an int, so an unset deviceType goes out as 0.
         */
        private int deviceType;
        /**
         * 0 for a subscription, 1 for an in-app purchase.
         */
        private int productType;
        private String storePurchaseId;
        private String norranexProductId;
        private String apiEndpoint;

        public SendSubscriptionInfoRequestBuilder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public SendSubscriptionInfoRequestBuilder setAppDbId(String appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public SendSubscriptionInfoRequestBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public SendSubscriptionInfoRequestBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public SendSubscriptionInfoRequestBuilder setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public SendSubscriptionInfoRequestBuilder setProductType(int productType) {
            this.productType = productType;
            return this;
        }

        public SendSubscriptionInfoRequestBuilder setStorePurchaseId(String storePurchaseId) {
            this.storePurchaseId = storePurchaseId;
            return this;
        }

        public SendSubscriptionInfoRequestBuilder setNorranexProductId(String norranexProductId) {
            this.norranexProductId = norranexProductId;
            return this;
        }

        @Override
        public SendSubscriptionInfoCommand build() {
            SendSubscriptionInfoCommand request = super.build();
            // The endpoint from the constructor is copied onto the new request; without this call
            // it would stay null.
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            addNotNullParam("appDbId", appDbId, params);
            addNotNullParam("userId", userId, params);
            addNotNullParam("deviceId", deviceId, params);
            params.put("deviceType", deviceType);
            // productType is put as an int, so a builder that never calls setProductType sends 0
            // and the purchase is reported as a subscription.
            params.put("productType", productType);
            addNotNullParam("storePurchaseId", storePurchaseId, params);
            // norranexProductId is sent under the key "productId"; the server key differs from the
            // field name.
            addNotNullParam("productId", norranexProductId, params);
            return request;
        }

        @Override
        protected SendSubscriptionInfoCommand createNewCommand() {
            return new SendSubscriptionInfoCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
