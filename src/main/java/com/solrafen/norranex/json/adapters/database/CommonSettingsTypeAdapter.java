/*
 * Writes the common settings as one flat JSON object in a fixed key order, or JSON null for null
 * settings; reading through this adapter always gives null, so only the writing side is used.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceCommonSettings;

import java.io.IOException;

/**
 * Write-only adapter: the common settings are written with the keys
 * DataSourceCommonSettings.ParseFromJson reads; the custom select command appears only when set.
 */
class CommonSettingsTypeAdapter extends TypeAdapter<DataSourceCommonSettings> {

    @Override
    public void write(JsonWriter out, DataSourceCommonSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("cacheMode").value(value.getCacheMode());
        out.name("dataId").value(value.getDataId());
        // The scope goes out as its getValue() form, not as the object itself.
        out.name("scope").value(value.getScope().getValue());
        out.name("timeZone").value(value.getTimeZone());
        out.name("copyDataAtLocal").value(value.isCopyDataAtLocal());
        // Written as the literal true, not as the command text.
        if (value.isHasCustomSelectCommand()) {
            out.name("customSelectCommand").value(true);
        }
        out.endObject();
    }

    @Override
    public DataSourceCommonSettings read(JsonReader in) throws IOException {
        return null;
    }

}
