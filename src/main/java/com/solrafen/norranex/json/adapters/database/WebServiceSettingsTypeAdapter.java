/*
 * Writes web-service settings as a JSON object. It emits a true flag for each of add, update and
 * delete that is enabled, then the OAuth mode. When select is enabled and has request parameters,
 * it adds a nested select/requestParams/params array with each parameter's name and required flag.
 * Disabled command flags are left out rather than written as false, so an absent key stands for
 * false.
 */
package com.solrafen.norranex.json.adapters.database;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;

import java.io.IOException;
import java.util.HashMap;

class WebServiceSettingsTypeAdapter extends TypeAdapter<DataSourceWebServiceSettings> {

    @Override
    public void write(JsonWriter out, DataSourceWebServiceSettings value) throws IOException {
        out.beginObject();
        if (value.isHasAddCommand()) {
            out.name("add").value(true);
        }
        if (value.isHasUpdateCommand()) {
            out.name("update").value(true);
        }
        if (value.isHasDeleteCommand()) {
            out.name("delete").value(true);
        }
        // The mode is always emitted, "none" included.
        out.name("oAuthMode").value(value.getoAuthMode());
        // "select" appears only when the flag is set and the parameter map is non-null and
        // non-empty. With the flag on but no parameters, no "select" key is written at all.
        if (value.isHasSelectCommand()) {
            if (value.getSelectRequestParams() != null && !value.getSelectRequestParams().isEmpty()) {
                out.name("select");
                out.beginObject();
                out.name("requestParams");
                out.beginObject();
                out.name("params");
                out.beginArray();
                // Parameters come out in HashMap iteration order, which need not match insertion
                // order. The map keys themselves are never written, only each parameter's own name
                // field, so a key and its param.name could differ and only the name would show.
                HashMap<String, DataSourceWebServiceSettings.WebServiceRequestParam> selectRequestParams = value.getSelectRequestParams();
                for (String key : selectRequestParams.keySet()) {
                    out.beginObject();
                    DataSourceWebServiceSettings.WebServiceRequestParam param = selectRequestParams.get(key);
                    out.name("@name").value(param.name);
                    out.name("@required").value(param.required);
                    out.endObject();
                }
                out.endArray();
                out.endObject();
                out.endObject();
            }
        }
        out.endObject();
    }

    @Override
    public DataSourceWebServiceSettings read(JsonReader in) throws IOException {
        return null;
    }

}
