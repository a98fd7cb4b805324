/*
 * Writes an input table as an array of row objects under the values key, each holding a row array
 * of its non-empty cells. Gson writes each cell using its runtime class, so each cell goes through
 * the adapter for its own value type.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public class STableInputValueSerializer extends STableValueBaseSerializer<STableInputValue> {

    public STableInputValueSerializer(UniversalForm control, Gson gson) {
        super(control, gson);
    }

    @Override
    protected void writeValue(JsonWriter out, STableInputValue value) throws IOException {
        out.beginArray();
        for (STableInputValue.TableRow row : value.getTableRow()) {
            out.beginObject()
                    .name("row");

            out.beginArray();
            for (SValue val : row.getRow().getValues()) {
                // Empty cells are left out, so a row whose cells are all empty is written as an
                // empty row array.
                if (!val.isEmpty()) {
                    Class clazz = val.getClass();
                    gson.toJson(val, clazz, out);
                }
            }
            out.endArray();

            out.endObject();
        }

        out.endArray();
    }
}
