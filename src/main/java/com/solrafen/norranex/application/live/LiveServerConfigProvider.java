/*
 * Fetches the app's configuration and version for the live app, tagging each request with a branch
 * number. createServerCommand builds the config request through LiveBuilder, which adds device ID,
 * device type, the branch as "appState" and the store version to the command's parameters.
 * requestAppVersionFromServer sends the same app ID and branch to the requestor's version
 * endpoint. All other loading behaviour is inherited from ServerConfigProvider.
 */
package com.solrafen.norranex.application.live;

import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.application.configloader.ServerConfigProvider;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LiveServerConfigProvider extends ServerConfigProvider {
    /**
     * Sent as "appState" in both the config request and the version request. The constructor
     * always overwrites the 0 default.
     */
    private int appBranch = 0;

    public LiveServerConfigProvider(NewNorranexRequestor requestor, long appDbId, String iTunesVersion, boolean isPreview, int appBranch) {
        super(requestor, appDbId, iTunesVersion, isPreview);
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        // appBranch is an int autoboxed to Integer, so the "appState" parameter is always present
        // in the commands built here.
        LiveBuilder configRequestBuilder = new LiveBuilder(getAppDbId())
                .setDeviceId(Utils.getDeviceId())
                .setDeviceType(Utils.getDeviceType())
                .setAppState(appBranch)
                .setITunesVersion(getiTunesVersion());

        return configRequestBuilder.build();
    }

    /**
     * Delegates unchanged to the parent's getVersion.
     */
    public ConfigVersion getVersion() {
        return super.getVersion();
    }

    @Override
    protected ConfigVersion requestAppVersionFromServer() throws IOException {
        // Any IOException from the requestor propagates to the caller.
        return getRequestor().getAppVersion(getAppDbId(), appBranch);
    }

    /**
     * Extends the generic command builder with two optional parameters, which are written into the
     * command's parameter map after the parent builds it.
     */
    public static class LiveBuilder extends GetAppConfigCommand.Builder<LiveBuilder> {
        private String iTunesVersion;
        private Integer appState;

        public LiveBuilder(long appDbId) {
            super(appDbId);
        }

        public LiveBuilder setITunesVersion(String iTunesVersion) {
            this.iTunesVersion = iTunesVersion;
            return getThis();
        }

        public LiveBuilder setAppState(Integer appState) {
            this.appState = appState;
            return getThis();
        }

        /**
         * Keys are added only for set values. For example, a null or empty iTunesVersion omits
         * "iTunesVersion", and a null appState omits "appState". The map is modified after
         * super.build(), so the added keys appear in the returned command's getParams map.
         */
        public GetAppConfigCommand build() {
            GetAppConfigCommand configCommand = super.build();
            Map<String, Object> params = configCommand.getParams();
            if (StringUtils.isNotEmpty(iTunesVersion)) {
                params.put("iTunesVersion", iTunesVersion);
            }
            if (appState != null) {
                params.put("appState", appState);
            }
            return configCommand;
        }

        /**
         * Returning this keeps the inherited setters typed as LiveBuilder, which lets them chain
         * with setAppState and setITunesVersion.
         */
        @Override
        public LiveBuilder getThis() {
            return this;
        }
    }

}
