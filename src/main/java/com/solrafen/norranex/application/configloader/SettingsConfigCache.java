/*
 * Keeps the raw config string, its version as Gson JSON and a force-update flag in
 * SharedPreferences. Storing an empty config clears the entry instead. Reading the version prefers
 * the JSON object, then falls back to an int under "configVersion", and finally to -1. isEmpty
 * looks only at whether the config string exists.
 */
package com.solrafen.norranex.application.configloader;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link ConfigCache} which uses {@link SharedPreferences} to store.
 */
public class SettingsConfigCache implements ConfigCache {

    private SharedPreferences preferences;

    public SettingsConfigCache(SharedPreferences configPreferences) {
        super();
        preferences = configPreferences;
    }

    @Override
    public void store(String rawConfig, ConfigVersion configVersion, boolean needForceUpdate) {
        // Gson writes every field, forceUpdate included, so the flag also appears inside the JSON.
        String versionString = serializeConfigVersion(configVersion);
        // A null or empty config clears the cache instead of storing a blank entry.
        if (StringUtils.isNotEmpty(rawConfig)) {
            preferences.edit()
                    .putString("config", rawConfig)
                    .putString("versionObject", versionString)
                    .putBoolean("forceUpdate", needForceUpdate)
                    .apply();
        } else {
            clear();
        }
    }

    @Override
    public String restore() {
        // Null when nothing has been stored.
        return preferences.getString("config", null);
    }

    @Override
    public ConfigVersion getVersion() {
        ConfigVersion version = null;
        String versionStr = preferences.getString("versionObject", null);
        if (StringUtils.isNotEmpty(versionStr)) {
            version = deserializeConfigVersion(versionStr);
        }
        // Fall back to the int value stored under the "configVersion" key.
        if (version == null) {
           int appVersion = preferences.getInt("configVersion", -1);
           version = new ConfigVersion(appVersion);
        }
        return version;
    }

    @Override
    public boolean isEmpty() {
        // Only the config key is checked; a stored version alone does not make the cache
        // non-empty.
        return !preferences.contains("config");
    }

    @Override
    public void clear() {
        // "configVersion" is not removed, so after clear, getVersion can still return that old int
        // value.
        preferences.edit()
                .remove("versionObject")
                .remove("config")
                .remove("forceUpdate")
                .apply();
    }

    private String serializeConfigVersion(ConfigVersion version) {
        return createGson().toJson(version);
    }

    private ConfigVersion deserializeConfigVersion(String version) {
        return createGson().fromJson(version, ConfigVersion.class);
    }

    private Gson createGson() {
        return new Gson();
    }

}
