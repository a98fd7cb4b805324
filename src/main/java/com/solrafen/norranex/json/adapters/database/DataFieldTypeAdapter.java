/*
 * Serializes a DataField into one JSON object of its id, name, type and display flags, for Gson to
 * write. The optional parts, the Dynamo flag and the enum values, are left out entirely when they
 * carry nothing.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataField;

import java.io.IOException;
import java.util.List;

/**
 * Write-only adapter: a field is written with the keys DataField.parseFromJson reads.
 */
class DataFieldTypeAdapter extends TypeAdapter<DataField> {

    @Override
    public void write(JsonWriter out, DataField value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("Id").value(value.getId());
        out.name("Name").value(value.getName());
        out.name("FieldType").value(value.getFieldType());
        out.name("CategoryField").value(value.isCategoryField());
        out.name("PrimaryKey").value(value.isPrimaryKey());
        out.name("Searchable").value(value.isSearchable());
        out.name("Sortable").value(value.isSortable());
        // The key is spelled "isHidden" with a lowercase prefix, unlike the capitalized keys
        // around it, so it must stay exactly as written to match what the reader looks for.
        out.name("isHidden").value(value.isHidden());
        // The key is written only when the flag is set, so a non-Dynamo field has no "Dynamo" key
        // at all rather than false.
        if (value.isDynamo()) {
            out.name("Dynamo").value(true);
        }
        List<String> enumValues = value.getEnumValues();
        // A null list and an empty list both leave out the "enumValues" key, rather than writing
        // null or [].
        if (enumValues != null && !enumValues.isEmpty()) {
            out.name("enumValues");
            out.beginArray();
            for (String enumValue : enumValues) {
                out.value(enumValue);
            }
            out.endArray();
        }
        out.endObject();
    }

    @Override
    public DataField read(JsonReader in) throws IOException {
        return null;
    }

}
