/*
 * Puts a LocalizationsCache in front of the server fetch. Normally the cache is read first, and
 * the server is used only when the cache is empty. With forceRenew the server comes first, and the
 * cache is used when the server returns null or throws. Any non-null server result is saved to the
 * cache, and the flag is cleared after each server call that returns, so only the first load is
 * forced.
 */
package com.solrafen.norranex.application;

import java.util.Map;

public class CachedServerLocalizationProvider extends ServerLocalizationProvider {

    private LocalizationsCache cache;
    private boolean forceRenew = false;

    public CachedServerLocalizationProvider(NorranexAppModule appModule, LocalizationsCache cache) {
        super(appModule);
        this.cache = cache;
    }


    public CachedServerLocalizationProvider(NorranexAppModule appModule, LocalizationsCache cache, boolean forceRenew) {
        this(appModule, cache);
        this.forceRenew = forceRenew;
    }

    @Override
    protected Map<String, String> loadInternal() {
        return forceRenew ? forceRenew() : loadNormalFlow();
    }


    /**
     * If the cache has data the server is never called; the result is null when both are empty.
     */
    private Map<String, String> loadNormalFlow() {
        Map<String, String> localizedStrings;
        localizedStrings = loadFromCache();
        if (localizedStrings == null) {
            localizedStrings = loadFromServer();
        }
        return localizedStrings;
    }

    private Map<String, String> forceRenew() {
        Map<String, String> localizedStrings;
        try {
            localizedStrings = loadFromServer();
            if (localizedStrings == null) {
                localizedStrings = loadFromCache();
            }
        } catch (Exception e) {
            localizedStrings = loadFromCache();
        }
        return localizedStrings;
    }


    /**
     * Returns null rather than an empty map when the cache reports it is empty.
     */
    private Map<String, String> loadFromCache() {
        Map<String, String> localizedStrings = null;
        if (!cache.isEmpty()) {
            localizedStrings = cache.load();
        }
        return localizedStrings;
    }

    private Map<String, String> loadFromServer() {
        Map<String, String> localizedStrings;
        localizedStrings = super.loadInternal();
        // Cleared even when the server returned null, so later loads go back to cache-first.
        forceRenew = false;
        if (localizedStrings != null) {
            cache.save(localizedStrings);
        }
        return localizedStrings;
    }

}
