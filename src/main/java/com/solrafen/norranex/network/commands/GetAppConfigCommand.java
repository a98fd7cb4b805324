/*
 * Builds the "getAppConfig" request. Its Builder is abstract and self-typed, so a concrete
 * subclass implements getThis() to return itself and its setters chain without casts.
 */
package com.solrafen.norranex.network.commands;

import java.util.Map;

/**
 * Sends "getAppConfig"; the reply is the app config JSON itself. Sent through
 * NewNorranexRequestor, which returns the raw reply, so there is no response type.
 */
public class GetAppConfigCommand extends BaseApiRequest {

    @Override
    public String getCommand() {
        return "getAppConfig";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    /**
     * Subclasses add their own params after super.build(); T is the subclass, so the setters chain.
     */
    public abstract static class Builder<T extends Builder<T>> extends RequestBuilder<GetAppConfigCommand> {
        /**
         * appDbId is a long and always put. deviceType is an Integer left null until
         * setDeviceType, so an unset type reaches addNullableParam as null rather than 0.
         */
        private final long appDbId;
        private String deviceId;
        private Integer deviceType;

        public Builder(long appDbId) {
            this.appDbId = appDbId;
        }

        public T setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        public T setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return getThis();
        }

        @Override
        public GetAppConfigCommand build() {
            GetAppConfigCommand request = super.build();
            Map<String, Object> params = request.getParams();
            params.put("appDbId", appDbId);
            addNotNullParam("deviceId", deviceId, params);
            addNullableParam("deviceType", deviceType, params);
            return request;
        }

        @Override
        protected GetAppConfigCommand createNewCommand() {
            return new GetAppConfigCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }

        /**
         * A subclass declared as class B extends Builder<B> returns this, so new
         * B(9).setDeviceId("d").setDeviceType(2) stays typed as B.
         */
        public abstract T getThis();
    }
}
