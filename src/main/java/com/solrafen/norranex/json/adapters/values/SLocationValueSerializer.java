/*
 * Writes a location value as an object with address, longitude, latitude and mapImage, all as
 * strings. The coordinates go through String.valueOf rather than being written as JSON numbers.
 * The map image path is included only when the form's control for this value asks for it.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SLocationValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SLocationValueSerializer extends SValueSerializerBase<SLocationValue> {

    public SLocationValueSerializer(UniversalForm control) {
        super(control);
    }

    @Override
    protected void writeValue(JsonWriter out, SLocationValue value) throws IOException {
        // A null description becomes an empty address.
        JsonWriter json = out.beginObject()
                .name("address").value(value.getDescription() != null ? value.getDescription() : "")
                .name("longitude").value(String.valueOf(value.getLongitude()))
                .name("latitude").value(String.valueOf(value.getLatitude()));

        writeMapImageIfNeeded(json, value);

        json.endObject();
    }

    /**
     * mapImage is always written. It holds the path only when the path is non-blank and the
     * matching control is a LocationInput with isIncludeMapImage set; otherwise it is an empty
     * string.
     */
    private void writeMapImageIfNeeded(JsonWriter out, SLocationValue value) throws IOException {
        String imagePath = "";
        if (StringUtils.isNotBlank(value.getPath())) {
            Control control = formControl.getControlByControlId(value.getControlId());
            if (control != null && control instanceof LocationInput) {
                LocationInput locationInput = (LocationInput) control;
                if (locationInput.isIncludeMapImage()) {
                    imagePath = value.getPath();
                }
            }
        }
        out.name("mapImage").value(imagePath);
    }
}
