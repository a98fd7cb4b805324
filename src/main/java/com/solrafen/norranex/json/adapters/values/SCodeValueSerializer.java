/*
 * Writes a code value as a nested object that holds the code image path and the code's text, under
 * the base class's value key.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SCodeValue;

import java.io.IOException;

public class SCodeValueSerializer extends SValueSerializerBase<SCodeValue> {

    public SCodeValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SCodeValue value) throws IOException {
        // A null path is written as an empty string, so codeImage is always a string.
        out.beginObject()
                .name("codeImage").value(value.getPath() != null ? value.getPath() : "")
                .name("codeData").value(value.getTextValue())
                .endObject();
    }
}
