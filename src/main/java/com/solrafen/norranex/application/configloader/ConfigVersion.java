/*
 * Wraps an app version number, and optionally a force-update flag, for comparing config sources.
 * Equality and hashing look at the version number only.
 */
package com.solrafen.norranex.application.configloader;

/**
 * Contains common version information.
 */
public class ConfigVersion {

    /**
     * -1 is the default, also used by SettingsConfigCache when no version is stored.
     */
    private long appVersion = -1;
    private boolean forceUpdate;

    public ConfigVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    public ConfigVersion(long appVersion, boolean forceUpdate){
        this(appVersion);
        this.forceUpdate = forceUpdate;
    }

    public boolean isNewer(ConfigVersion otherVersion) {
        // Null counts as older; equal numbers are not newer, so 5 against 5 is false both ways.
        return otherVersion == null || this.appVersion > otherVersion.appVersion;
    }

    @Override
    public String toString () {
        return "[ appVersion = " + appVersion + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // forceUpdate is not compared, so two versions that differ only in that flag are equal.
        if (o == null || getClass() != o.getClass()) return false;

        ConfigVersion version = (ConfigVersion) o;

        return appVersion == version.appVersion;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit number into an int the same way Long.hashCode does.
        return (int) (appVersion ^ (appVersion >>> 32));
    }
}
