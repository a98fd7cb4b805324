/*
 * Writes a photo set as an array of objects, one per photo, each with url and thumbnail strings.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SPhotoSetValue;

import java.io.IOException;

public class SPhotoSetValueSerializer extends SValueSerializerBase<SPhotoSetValue> {

    public SPhotoSetValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SPhotoSetValue value) throws IOException {
        out.beginArray();
        for (SPhotoSetValue.PhotoItem item : value.getData()) {
            // A null url or thumbnail is written as an empty string. An empty data list gives an
            // empty array.
            out.beginObject().name("url").value(item.getUrl() != null ? item.getUrl() : "")
                    .name("thumbnail").value(item.getThumbnail() != null ? item.getThumbnail() : "")
                    .endObject();
        }
        out.endArray();
    }
}
