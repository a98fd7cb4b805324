/*
 * Builds the "forgotPassword" request, whose reply is parsed as ResetPasswordResponse. Unlike the
 * card commands, its builder takes the endpoint in its constructor and sets it on the request in
 * build(), then adds appId and email to params.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.ResetPasswordResponse;

import java.util.Map;

/**
 * Sends "forgotPassword": the server mails the password reset instructions to the email.
 */
public class ForgotPasswordCommand extends BaseApiRequest<ResetPasswordResponse> {
    @Override
    public Class<ResetPasswordResponse> getResponseType() {
        return ResetPasswordResponse.class;
    }

    @Override
    public String getCommand() {
        return "forgotPassword";
    }

    public static class Builder extends RequestBuilder<ForgotPasswordCommand> {
        private String appId;
        private String email;
        /**
         * Copied onto the request in build(); without that step the request's endpoint stays null.
         */
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        @Override
        public ForgotPasswordCommand build() {
            ForgotPasswordCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            // Neither appId nor email has a default, so an unset one reaches addNotNullParam as
            // null.
            addNotNullParam("appId", appId, params);
            addNotNullParam("email", email, params);
            return request;
        }

        @Override
        protected ForgotPasswordCommand createNewCommand() {
            return new ForgotPasswordCommand();
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
