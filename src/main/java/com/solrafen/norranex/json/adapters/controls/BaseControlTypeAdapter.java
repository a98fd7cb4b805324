/*
 * Template Gson adapter shared by the control adapters. read consumes one JSON object, asks the
 * subclass for an empty control, fills the keys common to every control, and passes each other key
 * to the subclass's readControl. If readControl returns false the value is skipped, so unknown
 * keys do not break parsing. Nested objects go through the Gson instance given at construction,
 * which subclasses reach via getGson.
 */
package com.solrafen.norranex.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;

import java.io.IOException;

public abstract class BaseControlTypeAdapter<CONTROL extends NorranexButton> extends TypeAdapter<CONTROL> {

    private static final String NAME_CONTROL_ID = "controlId";
    private static final String NAME_FRAME = "frame";
    private static final String NAME_PDF_FRAME = "pdfFrame";
    private static final String NAME_CONTROL_TYPE = "controlType";
    private static final String NAME_AUTO_MOVE_OTHER_CONTROL = "autoMoveOtherControlToFillSpace";
    private static final String NAME_TABLE_INPUT_ID = "tableInputId";
    private static final String NAME_IMAGE_URL = "imageUrl";

    private final Gson gson;

    public BaseControlTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public CONTROL read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // The control is created before beginObject, so createControl has to return a fresh
        // instance on each call or parsed controls would share state.
        CONTROL control = createControl();

        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case NAME_CONTROL_ID:
                    control.setControlId(in.nextString());
                    break;
                case NAME_CONTROL_TYPE:
                    control.setControlTypeConfig(in.nextString());
                    break;
                case NAME_TABLE_INPUT_ID:
                    control.setTableInputId(in.nextString());
                    break;
                case NAME_FRAME:
                    // Frames are decoded by the same Gson instance, so whatever NorranexFrame
                    // handling is registered there applies to both frame and pdfFrame.
                    control.setFrame(getGson().fromJson(in, NorranexFrame.class));
                    break;
                case NAME_PDF_FRAME:
                    control.setPdfFrame(getGson().fromJson(in, NorranexFrame.class));
                    break;
                case NAME_AUTO_MOVE_OTHER_CONTROL:
                    control.setAutoMoveIfHidden(Boolean.TRUE.equals(getGson().fromJson(in, boolean.class)));
                    break;
                case NAME_IMAGE_URL:
                    control.setImageUrl(in.nextString());
                    break;
                default:
                    // readControl has to consume the value whenever it returns true. When it
                    // returns false it must leave the value unread, so that skipValue consumes it;
                    // consuming it and then returning false would put the reader out of step.
                    if (!readControl(name, in, control)) {
                        in.skipValue();
                    }
                    break;
            }
        }
        in.endObject();
        return control;
    }

    /**
     * Called once for each key outside the common set, with the reader positioned at that key's
     * value.
     */
    protected abstract boolean readControl(String name, JsonReader in, CONTROL control) throws IOException;

    @Override
    public void write(JsonWriter out, CONTROL value) throws IOException {
        // nothing to do
    }

    protected Gson getGson() {
        return gson;
    }

    protected abstract CONTROL createControl();

}
