/*
 * Builds the "deleteSavedCard" request from the app and user ids given to the builder's
 * constructor, plus an optional card id and a live-mode flag. build() fills the params map of the
 * command from super.build(), adding the device type and id from Utils at that moment.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.Map;

/**
 * Sends "deleteSavedCard": the server removes the saved card. Sent through NewNorranexRequestor,
 * which returns the raw reply, so there is no response type.
 */
public class DeleteSavedCardCommand extends BaseApiRequest {
    @Override
    public String getCommand() {
        return "deleteSavedCard";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class DeleteSavedCardRequestBuilder extends RequestBuilder<DeleteSavedCardCommand> {
        private final String appDbId;
        private final String userId;
        private String stripeCardId;
        /**
         * False unless set and always sent, so a builder that skips setUseLiveMode sends
         * useLiveMode=false.
         */
        private boolean useLiveMode;

        public DeleteSavedCardRequestBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public DeleteSavedCardRequestBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public DeleteSavedCardRequestBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public DeleteSavedCardCommand build() {
            DeleteSavedCardCommand request = super.build();
            Map<String, Object> params = request.getParams();
            // appDbId and userId are put as given, so a null argument goes into the map as a null
            // value.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            addNullableParam("stripeCardId", stripeCardId, params);
            params.put("useLiveMode", useLiveMode);
            return request;
        }

        @Override
        protected DeleteSavedCardCommand createNewCommand() {
            return new DeleteSavedCardCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
