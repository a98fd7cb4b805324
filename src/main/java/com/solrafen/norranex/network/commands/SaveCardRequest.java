/*
 * Builds the "saveCard" request from the app and user ids given to the builder's constructor, an
 * optional Stripe token and a live-mode flag. build() fills the params of the command from
 * super.build(), adding the device type and id from Utils at that moment.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.Map;

/**
 * Sends "saveCard": the server saves the card behind a Stripe token for the user and replies
 * {"cardId": {"value": "..."}}. Sent through NewNorranexRequestor, which returns the raw reply, so
 * there is no response type.
 */
public class SaveCardRequest extends BaseApiRequest {
    @Override
    public String getCommand() {
        return "saveCard";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class SaveCardRequestBuilder extends RequestBuilder<SaveCardRequest> {
        private final String appDbId;
        private final String userId;
        private String stripeToken;
        /**
         * False unless set and always put, so the request carries useLiveMode=false by default.
         */
        private boolean useLiveMode;

        public SaveCardRequestBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public SaveCardRequestBuilder setStripeToken(String stripeToken) {
            this.stripeToken = stripeToken;
            return this;
        }

        public SaveCardRequestBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public SaveCardRequest build() {
            SaveCardRequest request = super.build();
            Map<String, Object> params = request.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // Only the token goes through addNullableParam; appDbId and userId are put as given,
            // so null ones become null values in the map.
            addNullableParam("stripeToken", stripeToken, params);
            params.put("useLiveMode", useLiveMode);
            return request;
        }

        @Override
        protected SaveCardRequest createNewCommand() {
            return new SaveCardRequest();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
