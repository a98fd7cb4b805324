/*
 * Converts Integer values to and from JSON. On input it accepts either a JSON number or a numeric
 * string. An empty string reads as 0, JSON null reads as null, and a non-numeric string raises
 * JsonSyntaxException.
 */
package com.solrafen.norranex.json.adapters.primitives;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IntegerTypeAdapter extends TypeAdapter<Integer> {

    @Override
    public void write(JsonWriter out, Integer number) throws IOException {
        if (number == null) {
            out.nullValue();
        } else {
            out.value(number);
        }
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
        JsonToken jsonToken = in.peek();
        switch (jsonToken) {
            case NUMBER:
                // nextInt throws NumberFormatException for a value such as 1.5 or one beyond int
                // range. Unlike in the string branch, that exception is not wrapped here.
                return in.nextInt();
            case STRING:
                try {
                    String str = in.nextString();
                    // For example, "" yields 0 and "42" yields 42, while " 42" or "4.2" fail
                    // parseInt and surface as JsonSyntaxException.
                    if ("".equals(str)) {
                        return 0;
                    }
                    return Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    throw new JsonSyntaxException(e);
                }
            case NULL:
                // The null token must be consumed so the reader moves past it before the caller
                // continues.
                in.nextNull();
                return null;
            default:
                // Booleans, arrays and objects end up here and are rejected.
                throw new IllegalStateException("Expected NUMBER or STRING but was " + jsonToken);
        }
    }

}
