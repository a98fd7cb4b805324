/*
 * Writes a table-selection value either as a where filter or as the selected rows with their
 * mapped fields. When the value has a condition, the key becomes whereClause and the stored string
 * is parsed as a JSON array and wrapped as {"where": [...]}. A value with a condition but a blank
 * clause is not written at all. Otherwise each selected row becomes a row array in which cells are
 * renamed to their input field ids according to the field mappings. A per-row set of control ids
 * stops any id from being written twice in one row.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValueSerializer extends STableValueBaseSerializer<STableSelectionValue> {

    public STableSelectionValueSerializer(UniversalForm control, Gson gson) {
        super(control, gson);
    }

    @Override
    protected String getValueTag(STableSelectionValue value) {
        if (value.hasCondition()) {
            return "whereClause";
        }

        return super.getValueTag(value);
    }

    @Override
    public void write(JsonWriter out, STableSelectionValue value) throws IOException {
        if (!value.hasCondition() || StringUtils.isNotBlank(value.getWhereClouse())) {
            super.write(out, value);
        }
    }

    @Override
    protected void writeValue(JsonWriter out, STableSelectionValue value) throws IOException {
        if (value.hasCondition()) {
            String whereClouse = value.getWhereClouse();
            try {
                JSONObject jsonObject = new JSONObject();
                // Parsing succeeds only if the clause text is a JSON array. A JSONException is
                // rethrown as IOException to fit the adapter's signature.
                JSONArray jsonArray = new JSONArray(whereClouse);
                jsonObject.put("where", jsonArray);

                // jsonValue writes the built text raw, so it appears as a nested object rather
                // than as a quoted string.
                out.jsonValue(jsonObject.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            out.beginArray();
            Set<String> controlIds = new HashSet<>();

            for (SFormValue row : value.getRows()) {
                out.beginObject()
                        .name("row");

                out.beginArray();
                for (SValue cellValue : row.getValues()) {
                    SValue srcValue = cellValue;
                    // A location cell is matched through a plain SValue built from it with copyTo,
                    // whose text is the location's toString form.
                    if (cellValue instanceof SLocationValue) {
                        srcValue = transformFromSLocationValueToSValue((SLocationValue) cellValue);
                    }

                    // For each submitted mapping, a cell whose id equals fieldId is cloned under
                    // inputFieldId and written, and a cell that already carries inputFieldId is
                    // written as it is. For example, a mapping from "price" to "amount" writes the
                    // price cell with controlId "amount".
                    for (TableSelectionDataMapping field : value.getFields()) {
                        //noinspection ConstantConditions
                        if (field.isSubmit()) {
                            if (field.getFieldId().equals(srcValue.getControlId())) {
                                // The clone is taken from the original cell, not the text copy.
                                // srcValue now carries the new id, so later mappings compare
                                // against inputFieldId.
                                srcValue = cellValue.clone(field.getInputFieldId());
                                if (check(controlIds, srcValue)) {
                                    gson.toJson(srcValue, srcValue.getClass(), out);
                                }
                            } else if (field.getInputFieldId().equals(srcValue.getControlId())) {
                                if (check(controlIds, srcValue)) {
                                    gson.toJson(srcValue, srcValue.getClass(), out);
                                }
                            }
                        }
                    }

                    // The cell is then written under its own id if it is non-empty and that id is
                    // still unused in this row, so an id already written by a mapping above wins.
                    if (!cellValue.isEmpty() && check(controlIds, cellValue)) {
                        gson.toJson(cellValue, cellValue.getClass(), out);
                    }

                }
                out.endArray();

                out.endObject();

                // Ids need to be unique only within a row, so the set is emptied before the next
                // row.
                controlIds.clear();
            }

            out.endArray();
        }
    }

    /**
     * Records the id and returns true the first time it appears in the current row, and false on
     * any later call.
     */
    private boolean check(Set<String> controlIds, SValue value) {
        String controlId = value.getControlId();
        boolean result = !controlIds.contains(controlId);
        if (result) {
            controlIds.add(controlId);
        }
        return result;
    }

    private SValue transformFromSLocationValueToSValue(SLocationValue v) {
        SValue textValue = new SValue();
        v.copyTo(textValue);
        textValue.setTextValue(v.toString());
        return textValue;
    }
}
