/*
 * Wraps a ConfigCache as a local config source. Both the version and the raw config are read from
 * the cache on every call. isRemote always returns false.
 */
package com.solrafen.norranex.application.configloader;

/**
 * Gives the config last stored in the cache.
 */
public class CachedConfigProvider extends ConfigProvider {

    private final ConfigCache configCache;

    public CachedConfigProvider(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public ConfigVersion getVersion() {
        return configCache.getVersion();
    }

    @Override
    public String getConfig() {
        return configCache.restore();
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}
