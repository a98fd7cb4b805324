/*
 * ParseFromJson stores a deep copy of the given object, so later changes to the caller's JSON do
 * not reach it, while getJson hands out the stored copy itself.
 */
package com.solrafen.norranex.database;

import com.google.gson.JsonObject;

/**
 * One "categoryBinding" entry of a data source's settings. The entry is kept as the config wrote
 * it, so it can be handed on unchanged.
 */
public class DataSourceBindingSettings {

    private JsonObject json = new JsonObject();

    public static DataSourceBindingSettings ParseFromJson(JsonObject settings) {
        DataSourceBindingSettings bindingSettings = new DataSourceBindingSettings();
        bindingSettings.json = settings.deepCopy();
        return bindingSettings;
    }

    public JsonObject getJson() {
        return json;
    }
}
