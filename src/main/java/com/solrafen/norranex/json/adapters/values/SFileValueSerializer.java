/*
 * Writes a file value as a single string: its path, or its text value when the path is null, empty
 * or only whitespace.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SFileValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SFileValueSerializer extends SValueSerializerBase<SFileValue> {

    public SFileValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SFileValue value) throws IOException {
        String path = value.getPath();
        String text = value.getTextValue();
        // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so a path of "
        // " falls back to the text value.
        out.value(StringUtils.isBlank(path) ? text : path);
    }
}
