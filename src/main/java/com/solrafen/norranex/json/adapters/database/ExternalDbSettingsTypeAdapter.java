/*
 * Serializes external database settings as an object with one "query" array. Each command flag
 * that is set adds one small object naming the command.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;

import java.io.IOException;

/**
 * Write-only adapter: each command the external database has is written as one "query" entry,
 * the shape DataSourceExternalDbSettings.parse reads.
 */
class ExternalDbSettingsTypeAdapter extends TypeAdapter<DataSourceExternalDbSettings> {

    @Override
    public void write(JsonWriter out, DataSourceExternalDbSettings value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // The array is written even when no flag is set, giving "query": []. With only select and
        // delete set it becomes [{"@command":"select"},{"@command":"delete"}], always in the order
        // select, add, update, delete.
        out.name("query");
        out.beginArray();
        if (value.isHasSelectCommand()) {
            writeCommand(out, "select");
        }
        if (value.isHasAddCommand()) {
            writeCommand(out, "add");
        }
        if (value.isHasUpdateCommand()) {
            writeCommand(out, "update");
        }
        if (value.isHasDeleteCommand()) {
            writeCommand(out, "delete");
        }
        out.endArray();
        out.endObject();
    }

    private void writeCommand(JsonWriter out, String command) throws IOException {
        out.beginObject();
        out.name("@command").value(command);
        out.endObject();
    }

    @Override
    public DataSourceExternalDbSettings read(JsonReader in) throws IOException {
        return null;
    }

}
