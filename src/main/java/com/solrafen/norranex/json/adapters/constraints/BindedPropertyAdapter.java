/*
 * Gson adapter that maps a JSON string token to a BindedProperty through BindedProperty.getEnum,
 * and a JSON null to null.
 */
package com.solrafen.norranex.json.adapters.constraints;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.ui.view.Constraint.BindedProperty;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class BindedPropertyAdapter extends TypeAdapter<BindedProperty> {

    @Override
    public BindedProperty read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // nextString accepts a string or a number token; an object, array or boolean here makes it
        // throw.
        String bindedPropertyToken = in.nextString();
        return BindedProperty.getEnum(bindedPropertyToken);

    }

    @Override
    public void write(JsonWriter out, BindedProperty value) throws IOException {

    }
}
