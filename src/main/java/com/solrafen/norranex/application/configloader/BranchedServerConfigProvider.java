/*
 * Fetches config from the server for a given app branch and user. It builds a GetAppConfigCommand
 * that carries the user id, device type, device id and code version, plus a production or
 * forNorranex flag picked from the branch. The version check asks the requestor for the app's
 * version on that same branch. The nested builder enforces that a production request has a user id
 * set.
 */
package com.solrafen.norranex.application.configloader;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.util.Map;

/**
 * Used for server requests based on app branch (version) and user id.
 */
public class BranchedServerConfigProvider extends ServerConfigProvider {
    private UserLoginInfo userLoginInfo;
    private int appBranch;

    public BranchedServerConfigProvider(NewNorranexRequestor requestor, long appDbId, String iTunesVersion, UserLoginInfo userLoginInfo, int appBranch) {
        super(requestor, appDbId, iTunesVersion, true);
        this.userLoginInfo = userLoginInfo;
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        // Device type and id come from Utils; the user id comes from the login info given at
        // construction.
        BranchedConfigRequestBuilder configRequestBuilder = new BranchedConfigRequestBuilder(getAppDbId())
                .setUserId(userLoginInfo.getID())
                .setDeviceType(Utils.getDeviceType())
                .setDeviceId(Utils.getDeviceId());
        // Branch 2 selects a production request; any other value, 0 included, selects development.
        if (appBranch == 2) {
            configRequestBuilder.production();
        } else {
            configRequestBuilder.development();
        }
        return configRequestBuilder.build();
    }

    @Override
    protected ConfigVersion requestAppVersionFromServer() throws IOException {
        // Uses the same branch as the config request, so the version compared matches the config
        // fetched.
        return getRequestor().getAppVersion(getAppDbId(), appBranch);
    }

    /**
     * Adds branch and user parameters on top of the base GetAppConfigCommand builder.
     */
    private static class BranchedConfigRequestBuilder extends GetAppConfigCommand.Builder<BranchedConfigRequestBuilder> {

        /**
         * -1 marks "not set"; it is allowed only for development requests.
         */
        private long userId = -1L;
        private boolean isProductionVersion = false;

        public BranchedConfigRequestBuilder(long appDbId) {
            super(appDbId);
        }

        public BranchedConfigRequestBuilder production() {
            isProductionVersion = true;
            return this;
        }

        public BranchedConfigRequestBuilder development() {
            isProductionVersion = false;
            return this;
        }

        public BranchedConfigRequestBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public GetAppConfigCommand build() {
            // A production build without setUserId throws IllegalStateException before any command
            // is made.
            if (isProductionVersion && userId == -1) {
                throw new IllegalStateException("User Id must be specified and > -1");
            }
            GetAppConfigCommand command = super.build();
            // The extra entries are written into the map returned by the built command's
            // getParams.
            Map<String, Object> params = command.getParams();
            params.put("codeVersion", NewNorranexRequestor.CODE_VERSION);
            // Exactly one of production or forNorranex is sent, never both.
            if (isProductionVersion) {
                params.put("production", true);
            } else {
                params.put("forNorranex", true);
            }
            // Always sent, so a development request without a user carries userId -1.
            params.put("userId", userId);
            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }

        /**
         * Returns this builder's own type, so chained calls keep the subclass methods.
         */
        @Override
        public BranchedConfigRequestBuilder getThis() {
            return this;
        }
    }
}
