/*
 * Holds the settings shared by every kind of data source, built from JSON by ParseFromJson. The
 * scope stored here is what DataSource.isRemote checks for spreadsheet and favorites sources.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.database.DataSource.Scope;

public class DataSourceCommonSettings {

    /**
     * Defaults kept when a key is absent from the JSON: GLOBAL scope, empty cache mode, dataId -1,
     * time zone 0 and no local copy.
     */
    private Scope scope = Scope.GLOBAL;
    private String cacheMode = "";
    private int dataId = -1;
    private int timeZone = 0;
    private boolean copyDataAtLocal = false;
    private boolean hasCustomSelectCommand;

    /**
     * cacheMode is the only required key: if it is missing, get returns null and getAsString
     * throws NullPointerException. Every other key is optional and leaves its default in place. An
     * unrecognised scope string becomes GLOBAL through Scope.fromValue.
     */
    public static DataSourceCommonSettings ParseFromJson(JsonObject settings) {
        DataSourceCommonSettings dsCommonSettings = new DataSourceCommonSettings();

        dsCommonSettings.setCacheMode(settings.get("cacheMode").getAsString());

        JsonElement dataIdJsonElement = settings.get("dataId");
        if (dataIdJsonElement != null) {
            dsCommonSettings.setDataId(dataIdJsonElement.getAsInt());
        }

        JsonElement scopeJsonElement = settings.get("scope");
        if (scopeJsonElement != null) {
            dsCommonSettings.setScope(Scope.fromValue(scopeJsonElement.getAsString()));
        }

        JsonElement timeZoneJsonElement = settings.get("timeZone");
        if (timeZoneJsonElement != null) {
            dsCommonSettings.setTimeZone(timeZoneJsonElement.getAsInt());
        }

        JsonElement copyDataAtLocalJsonElement = settings.get("copyDataAtLocal");
        if (copyDataAtLocalJsonElement != null) {
            dsCommonSettings.setCopyDataAtLocal(copyDataAtLocalJsonElement.getAsBoolean());
        }

        // Only the key's presence counts; its value is never read, so any value sets the flag.
        if (settings.has("customSelectCommand")) {
            dsCommonSettings.setHasCustomSelectCommand(true);
        }

        return dsCommonSettings;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }

    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }

    public String getCacheMode() {
        return cacheMode;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public int getDataId() {
        return dataId;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public boolean isCopyDataAtLocal() {
        return copyDataAtLocal;
    }

    public void setCopyDataAtLocal(boolean copyDataAtLocal) {
        this.copyDataAtLocal = copyDataAtLocal;
    }

    public boolean isHasCustomSelectCommand() {
        return hasCustomSelectCommand;
    }

    public void setHasCustomSelectCommand(boolean hasCustomSelectCommand) {
        this.hasCustomSelectCommand = hasCustomSelectCommand;
    }
}
