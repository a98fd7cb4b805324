/*
 * Writes a boolean form value as one of the two strings it carries: the yes value when checked,
 * otherwise the no value, inside the base object of controlId and value.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SBooleanValue;

import java.io.IOException;

public class SBooleanValueSerializer extends SValueSerializerBase<SBooleanValue> {

    public SBooleanValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SBooleanValue value) throws IOException {
        out.value(value.isChecked() ? value.getYesValue() : value.getNoValue());
    }
}
