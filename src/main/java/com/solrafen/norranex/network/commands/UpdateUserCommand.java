/*
 * Builds the request for the server's "updateUser" command, whose reply is parsed as a
 * UserLoginResponse holding the updated user. The Builder holds the user id, the app and device
 * ids and the editable profile fields. build() takes a command from the base builder, sets the
 * stored endpoint on it and writes these values into its params: the profile fields through
 * addNullableParam and the app and device ids through addNotNullParam.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.UserLoginResponse;

import java.util.Map;

/**
 * Sends "updateUser" with the profile fields the user changed; the reply holds the updated user.
 */
public class UpdateUserCommand extends BaseApiRequest<UserLoginResponse> {
    @Override
    public Class<UserLoginResponse> getResponseType() {
        return UserLoginResponse.class;
    }

    @Override
    public String getCommand() {
        return "updateUser";
    }

    public static class Builder extends RequestBuilder<UpdateUserCommand> {
        /**
         * Primitive, so it is 0 until setUserId is called.
         */
        private int userId;
        private String appId;
        private String deviceId;
        /**
         * Sent under the key "name", not "userName".
         */
        private String userName;
        private String phoneNumber;
        private String company;
        private String apiEndpoint;

        /**
         * The endpoint passed here is set on the command in build().
         */
        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setCompany(String company) {
            this.company = company;
            return this;
        }

        @Override
        public UpdateUserCommand build() {
            UpdateUserCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            // Written directly, so the key is always present, as 0 if setUserId was never called.
            params.put("userId", userId);
            addNotNullParam("appId", appId, params);
            addNotNullParam("deviceId", deviceId, params);
            // The same keys as "addUser".
            addNullableParam("name", userName, params);
            addNullableParam("phoneNumber", phoneNumber, params);
            addNullableParam("company", company, params);
            return request;
        }

        @Override
        protected UpdateUserCommand createNewCommand() {
            return new UpdateUserCommand();
        }

        @Override
        protected String getAppState() {
            // This command carries no app state.
            return null;
        }
    }
}
