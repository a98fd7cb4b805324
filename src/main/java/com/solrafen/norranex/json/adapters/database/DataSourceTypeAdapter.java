/*
 * Serializes a DataSource into one JSON object. The object holds the type, guid, id, name and
 * status, then an optional fields array, a settings object that is always present, and an optional
 * relationships array. Nested model objects go back to the Gson instance with their runtime class,
 * so Gson picks each one's adapter from its registered factories and writes it into the same
 * stream.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceBindingSettings;
import com.solrafen.norranex.database.DataSourceCommonSettings;
import com.solrafen.norranex.database.DataSourceExternalDbSettings;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.relationship.Relationship;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class DataSourceTypeAdapter extends TypeAdapter<DataSource> {

    /**
     * Gson instance passed in by the factory; nested values are written through it rather than by
     * hand.
     */
    private final Gson gson;

    public DataSourceTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, DataSource value) throws IOException {
        // A null DataSource becomes JSON null instead of an object.
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // The "type" field uses the enum's getValue(), while the settings block below keys on the
        // constant's name().
        out.name("type").value(value.getType().getValue());
        out.name("guid").value(value.getGuid());
        out.name("id").value(value.getId());
        out.name("name").value(value.getName());
        out.name("status").value(value.getStatus());

        // Only map values are written and the keys are dropped, so the array follows the map's
        // iteration order. A null or empty map leaves out the "fields" key entirely.
        Map<String, DataField> fields = value.getFields();
        if (fields != null && !fields.isEmpty()) {
            out.name("fields");
            out.beginArray();
            for (Map.Entry<String, DataField> entry : fields.entrySet()) {
                DataField dataField = entry.getValue();
                // Passing the runtime class makes Gson resolve the adapter for the concrete
                // subclass, not for the declared DataField type.
                gson.toJson(dataField, dataField.getClass(), out);
            }
            out.endArray();
        }

        // "settings" is always written and always contains the key named after the type, even when
        // "common" and "categoryBinding" are absent.
        out.name("settings");
        out.beginObject();
        DataSourceCommonSettings commonSettings = value.getCommonSettings();
        if (commonSettings != null) {
            out.name("common");
            gson.toJson(commonSettings, commonSettings.getClass(), out);
        }

        List<DataSourceBindingSettings> bindingSettings = value.getBindingSettings();
        if (bindingSettings != null && !bindingSettings.isEmpty()) {
            out.name("categoryBinding");
            out.beginArray();
            for (DataSourceBindingSettings bindings : bindingSettings) {
                gson.toJson(bindings, bindings.getClass(), out);
            }
            out.endArray();
        }

        // The key is the enum constant name, for example EXTERNAL_DB, and its value is the
        // settings that match that type. Missing settings are written as null.
        out.name(value.getType().name());
        switch (value.getType()) {
            case EXTERNAL_DB:
                DataSourceExternalDbSettings extDbSettings = value.getExtDbSettings();
                if (extDbSettings != null) {
                    gson.toJson(extDbSettings, extDbSettings.getClass(), out);
                } else {
                    out.nullValue();
                }
                break;
            case WEB_SERVICE:
                DataSourceWebServiceSettings webSettings = value.getWebSettings();
                if (webSettings != null) {
                    gson.toJson(webSettings, webSettings.getClass(), out);
                } else {
                    out.nullValue();
                }
                break;
            // The two geotracking types write a one-field object inline rather than delegating to
            // Gson.
            case GEOTRACKING:
                out.beginObject();
                out.name("DynamoDataSourceId").value(value.getGeotrackingSettings().getDynamoDataSourceId());
                out.endObject();
                break;
            case GEOTRACKING_DYNAMO_DB:
                out.beginObject();
                out.name("DynamoTableName").value(value.getGeotrackingDynamoDbSettings().getTableName());
                out.endObject();
                break;
            // Any other type gets JSON null under its name key.
            default:
                out.nullValue();
        }

        // Closes "settings", so "relationships" is placed at the top level of the data-source
        // object.
        out.endObject();

        List<Relationship> relationships = value.getRelationships();
        if (relationships != null && !relationships.isEmpty()) {
            out.name("relationships");
            out.beginArray();
            for (Relationship relationship : relationships) {
                gson.toJson(relationship, relationship.getClass(), out);
            }
            out.endArray();
        }

        out.endObject();
    }

    @Override
    public DataSource read(JsonReader in) throws IOException {
        return null;
    }

}
