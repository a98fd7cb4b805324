/*
 * Builds the request for the server's "removeUser" command, which deletes the account of the given
 * user; the reply is parsed as a UserRemoveResponse. build() takes the command from the base
 * builder, sets the endpoint given to the constructor and puts the user id into its params.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.responses.UserRemoveResponse;

import java.util.Map;

/**
 * Sends "removeUser": the server deletes the user's account.
 */
public class UserRemoveCommand extends BaseApiRequest<UserRemoveResponse> {
    @Override
    public Class<UserRemoveResponse> getResponseType() {
        return UserRemoveResponse.class;
    }

    @Override
    public String getCommand() {
        return "removeUser";
    }

    public static class Builder extends RequestBuilder<UserRemoveCommand> {
        private int userId;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public UserRemoveCommand build() {
            UserRemoveCommand request = super.build();
            request.setApiEndpoint(apiEndpoint);
            Map<String, Object> params = request.getParams();
            // Always sent; a Builder whose setUserId was never called sends 0.
            params.put("userId", userId);
            return request;
        }

        @Override
        protected UserRemoveCommand createNewCommand() {
            return new UserRemoveCommand();
        }

        @Override
        protected String getAppState() {
            // No app state.
            return null;
        }
    }
}
