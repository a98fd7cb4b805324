/*
 * Serializes a whole form submission as an object with one data array. Each entry is written by
 * the Gson adapter for its runtime class. Each value's control is looked up on the form by
 * controlId. Only values that are bound to a FormInput control and pass shouldSubmitValue are
 * written.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public class SFormValueSerializer extends TypeAdapter<SFormValue> {

    private final Gson gson;
    private final UniversalForm formControl;

    public SFormValueSerializer(UniversalForm formControl, Gson gson) {
        this.formControl = formControl;
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, SFormValue value) throws IOException {
        out.beginObject()
                .name("data");

        out.beginArray();
        for (SValue val : value.getValues()) {
            String controlId = val.getControlId();
            Control control = formControl.getControlByControlId(controlId);

            // Both tests must pass, so a value whose id matches no control on the form, or whose
            // control is not a FormInput, is dropped.
            if (shouldSubmitValue(val, control) && control instanceof FormInput) {
                // Passing the runtime class rather than SValue makes Gson choose the adapter for
                // the value's own subtype.
                Class clazz = val.getClass();
                gson.toJson(val, clazz, out);
            }

        }
        out.endArray();

        out.endObject();
    }

    /**
     * A non-empty value always qualifies. An empty one qualifies only when its control is a
     * TableSelectionControl of type INVISIBLE.
     */
    private boolean shouldSubmitValue(SValue val, Control control) {
        // Submit not empty values anyway
        // Submit values from linked table anyway (within empty rows)
        return !val.isEmpty() ||
                (control instanceof TableSelectionControl && control.getControlType() == ControlType.INVISIBLE);
    }

    @Override
    public SFormValue read(JsonReader in) throws IOException {
        return null;
    }
}
