/*
 * Writes a binding back as the JSON it came from, or JSON null for a null binding; reading through
 * this adapter always gives null.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceBindingSettings;

import java.io.IOException;

/**
 * Write-only adapter: a category binding is written back as the config gave it.
 */
class BindingSettingsTypeAdapter extends TypeAdapter<DataSourceBindingSettings> {

    @Override
    public void write(JsonWriter out, DataSourceBindingSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // A fresh default Gson serialises whatever getJson returns, so no adapters registered
        // elsewhere apply to it.
        new Gson().toJson(value.getJson(), out);
    }

    @Override
    public DataSourceBindingSettings read(JsonReader in) throws IOException {
        return null;
    }

}
