/*
 * store saves the raw config together with its version and a force-update flag; restore and
 * getVersion read them back.
 */
package com.solrafen.norranex.application.configloader;

/**
 * Keeps the last loaded raw config with its version.
 */
public interface ConfigCache {

    void store(String rawConfig, ConfigVersion configVersion, boolean needForceUpdate);

    String restore();

    ConfigVersion getVersion();

    boolean isEmpty();

    void clear();
}
