/*
 * Fetches the string map for the module's app id once per load() and serves lookups from it.
 * Before load, or after an IOException, the map is null and get(key) returns null, so the
 * two-argument get falls back to its default.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.network.NewNorranexRequestor;

import java.io.IOException;
import java.util.Map;

public class ServerLocalizationProvider extends LocalizationProvider {
    private NorranexAppModule appModule;
    private Map<String, String> localizedStrings;

    public ServerLocalizationProvider(NorranexAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public String get(String key) {
        return localizedStrings != null ? localizedStrings.get(key) : null;
    }

    @Override
    public void load() {
        localizedStrings = loadInternal();
    }

    /**
     * Override point for subclasses; an IOException is printed and the method returns null instead
     * of throwing.
     */
    protected Map<String, String> loadInternal() {
        NewNorranexRequestor requestor = appModule.getRequestor();
        Map<String, String> localizedStrings = null;
        try {
            localizedStrings = requestor.getLocalizableStrings(appModule.getAppId(), null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return localizedStrings;
    }
}
