/*
 * Builds the addUser request, whose reply is parsed as UserLoginResponse. The builder takes the
 * endpoint at construction and collects account, company and contact fields, an optional Location
 * and an appState through setters. In build, appId, deviceId, email and password are required, a
 * location adds latitude and longitude, and the remaining fields are sent only when set.
 */
package com.solrafen.norranex.network.commands;

import android.location.Location;

import com.solrafen.norranex.network.responses.UserLoginResponse;

import java.util.Map;

public class UserAddCommand extends BaseApiRequest<UserLoginResponse> {
    @Override
    public Class<UserLoginResponse> getResponseType() {
        return UserLoginResponse.class;
    }

    @Override
    public String getCommand() {
        return "addUser";
    }

    /**
     * Each setter overwrites its field and returns the builder so calls chain. Nothing is
     * validated until build.
     */
    public static class Builder extends RequestBuilder<UserAddCommand> {
        private String userName;
        private String phoneNumber;
        private String email;
        private String password;
        private String companyId;
        private String companySize;
        private String custom;
        private String jobTitle;
        private String memberId;
        /**
         * Only its latitude and longitude are read in build; no other Location data is sent.
         */
        private Location location;
        private String appId;
        private String company;
        /**
         * Not checked in this builder. A null appState just leaves the key out, through the base
         * build.
         */
        private String appState;
        private String deviceId;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setAppState(String appState) {
            this.appState = appState;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public Builder setCompany(String company) {
            this.company = company;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setCompanySize(String companySize) {
            this.companySize = companySize;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
            return this;
        }

        public Builder setMemberId(String memberId) {
            this.memberId = memberId;
            return this;
        }

        public Builder setCustom(String custom) {
            this.custom = custom;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        @Override
        public UserAddCommand build() {
            UserAddCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            // Checked in this order, so the first missing field names the exception. For example,
            // no appId gives "Parameter appId is null" even if email is also missing.
            addNotNullParam("appId", appId, params);
            // deviceId is taken from the setter here, unlike builders that read it from Utils.
            addNotNullParam("deviceId", deviceId, params);
            addNotNullParam("email", email, params);
            addNotNullParam("password", password, params);
            if (location != null) {
                // Coordinates are sent as strings from Double.toString. For example, 51.5 becomes
                // "51.5", while a value smaller than 0.001 in size uses exponent form, so 0.0001
                // becomes "1.0E-4".
                String lat = Double.toString(location.getLatitude());
                String lng = Double.toString(location.getLongitude());
                params.put("latitude", lat);
                params.put("longitude", lng);
            }
            // Null optional fields are left out, but an empty string is still sent.
            addNullableParam("companyId", companyId, params);
            addNullableParam("company", company, params);
            // userName is sent under the key name.
            addNullableParam("name", userName, params);
            addNullableParam("companySize", companySize, params);
            addNullableParam("phoneNumber", phoneNumber, params);
            addNullableParam("jobTitle", jobTitle, params);
            addNullableParam("memberId", memberId, params);
            addNullableParam("custom", custom, params);
            return request;
        }

        @Override
        protected UserAddCommand createNewCommand() {
            return new UserAddCommand();
        }

        @Override
        protected String getAppState() {
            return appState;
        }
    }
}
