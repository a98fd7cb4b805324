/*
 * Builds the "getUserCards" request from the app and user ids given to the builder's constructor
 * and an optional live-mode flag. build() adds the device type and id read from Utils when it
 * runs.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.Map;

/**
 * Sends "getUserCards"; the reply lists the user's saved cards as {"cards": {"card": [...]}}. Sent
 * through NewNorranexRequestor, which returns the raw reply, so there is no response type.
 */
public class GetUserCardsCommand extends BaseApiRequest {
    @Override
    public String getCommand() {
        return "getUserCards";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class GetUserCardsRequestBuilder extends RequestBuilder<GetUserCardsCommand> {
        private final String appDbId;
        private final String userId;
        /**
         * False unless setUseLiveMode is called; it is always put, so an untouched builder asks
         * with useLiveMode=false.
         */
        private boolean useLiveMode;

        public GetUserCardsRequestBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public GetUserCardsRequestBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public GetUserCardsCommand build() {
            GetUserCardsCommand request = super.build();
            Map<String, Object> params = request.getParams();
            // Every value here is put directly with no null check, so a null appDbId or userId
            // lands in params as a null value.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("useLiveMode", useLiveMode);
            return request;
        }

        @Override
        protected GetUserCardsCommand createNewCommand() {
            return new GetUserCardsCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
