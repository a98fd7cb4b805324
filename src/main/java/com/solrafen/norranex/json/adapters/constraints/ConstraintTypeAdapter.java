/*
 * Gson adapter that maps a JSON string token to a ConstraintType through ConstraintType.getEnum,
 * and a JSON null to null.
 */
package com.solrafen.norranex.json.adapters.constraints;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.ui.view.Constraint.ConstraintType;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class ConstraintTypeAdapter extends TypeAdapter<ConstraintType> {

    @Override
    public ConstraintType read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // nextString accepts a string or a number token; an object, array or boolean here makes it
        // throw.
        String constraintTypeToken = in.nextString();
        return ConstraintType.getEnum(constraintTypeToken);

    }

    @Override
    public void write(JsonWriter out, ConstraintType value) throws IOException {

    }
}
