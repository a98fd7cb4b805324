/*
 * Each source reports its version apart from its config, so sources can be compared before any
 * config is fetched; only getConfig may throw.
 */
package com.solrafen.norranex.application.configloader;

/**
 * One source of the app config (assets, cache or server) with the version it holds.
 */
public abstract class ConfigProvider {

    /**
     * Null when the version can not be had, which sorts the source last.
     */
    public abstract ConfigVersion getVersion();

    /**
     * The raw config JSON; empty or null when the source has none.
     */
    public abstract String getConfig() throws Exception;

    public abstract boolean isRemote();
}
