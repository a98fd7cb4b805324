/*
 * Server-backed config source that keeps the requestor, app id, store version string and preview
 * flag for subclasses. The version comes from the subclass's requestAppVersionFromServer, where an
 * IOException is logged and becomes null. The config comes from a call with the subclass's
 * command, and an error result is rethrown. Subclasses decide what both requests contain; this
 * class decides only how their failures reach the caller.
 */
package com.solrafen.norranex.application.configloader;

import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;

import java.io.IOException;

import timber.log.Timber;

/**
 * Loads the config from the app server; subclasses build the config command and ask for the
 * version.
 */
public abstract class ServerConfigProvider extends ConfigProvider {

    private final NewNorranexRequestor requestor;
    private final long appDbId;
    private final String iTunesVersion;
    private final boolean isPreview;

    public ServerConfigProvider(NewNorranexRequestor requestor, long appDbId, String iTunesVersion, boolean isPreview) {
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.iTunesVersion = iTunesVersion;
        this.isPreview = isPreview;
    }

    /**
     * Asks the server each time; null when it can not be reached.
     */
    @Override
    public ConfigVersion getVersion() {
        // Only IOException is caught; any other exception from the subclass propagates out of
        // getVersion.
        try {
            return requestAppVersionFromServer();
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * The response body is the config JSON. An error response is thrown as its exception, so a
     * server API error stops the load while a network error lets the next source be tried.
     */
    @Override
    public String getConfig() throws Exception {
        SyncCallResult result = requestor.getAppConfigExt(createServerCommand());
        if (result.hasError()) {
            // Rethrows the stored exception object itself, so the caller sees the type and stack
            // the requestor recorded.
            throw result.exception;
        }
        // On success the body is returned as is, without parsing.
        return result.validResponse;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    protected NewNorranexRequestor getRequestor() {
        return requestor;
    }

    protected long getAppDbId() {
        return appDbId;
    }

    protected String getiTunesVersion() {
        return iTunesVersion;
    }

    protected abstract GetAppConfigCommand createServerCommand();

    protected abstract ConfigVersion requestAppVersionFromServer() throws IOException;
}
