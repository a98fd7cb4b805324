/*
 * Common write path for form value adapters. Each value becomes an object with its controlId and
 * one more key, whose name comes from getValueTag and whose content comes from the subclass's
 * writeValue. A null value is written as JSON null. The form is kept so subclasses can look up the
 * control behind a value.
 */
package com.solrafen.norranex.json.adapters.values;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;

public abstract class SValueSerializerBase<T extends SValue> extends TypeAdapter<T> {

    protected final UniversalForm formControl;

    public SValueSerializerBase(UniversalForm control) {
        this.formControl = control;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            JsonWriter json = out.beginObject()
                    .name("controlId").value(value.getControlId())
                    .name(getValueTag(value));

            // writeValue must write exactly one JSON value, because the name is already open and
            // endObject follows.
            writeValue(json, value);

            json.endObject();
        }
    }

    protected String getValueTag(T value) {
        return "value";
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return null;
    }

    protected abstract void writeValue(JsonWriter out, T value) throws IOException;



}
