/*
 * Writes a video value as a nested object with mediaUrl taken from the path and thumbnailUrl taken
 * from the thumbnail.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SVideoValue;

import java.io.IOException;

public class SVideoValueSerializer extends SValueSerializerBase<SVideoValue> {

    public SVideoValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SVideoValue value) throws IOException {
        // A null path or thumbnail is written as an empty string, so both keys are always present.
        out.beginObject()
                .name("mediaUrl").value(value.getPath() != null ? value.getPath() : "")
                .name("thumbnailUrl").value(value.getThumbnail() != null ? value.getThumbnail() : "")
                .endObject();
    }
}
