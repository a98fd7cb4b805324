/*
 * Gson adapter that reads loosely encoded flags into Boolean values and writes them back as plain
 * JSON booleans. It peeks at the next token and reads it according to its kind.
 */
package com.solrafen.norranex.json.adapters.primitives;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Accepts flags sent as JSON booleans, as the numbers 1 and 0, or as the strings "1", "0",
 * "true" and "false". Anything but 1 or true (in any case) reads as false, and so does JSON null.
 */
public class BooleanAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        // A null Boolean is written as JSON null, although reading null back gives false.
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        // peek only inspects the token without consuming it, so each branch below still reads the
        // value itself.
        JsonToken jsonToken = in.peek();
        switch (jsonToken) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Read as a string so "1.0" style numbers do not throw.
                return Double.parseDouble(in.nextString()) == 1;
            case STRING:
                // Surrounding spaces are trimmed, so " TRUE " reads true; any other text, such as
                // "yes" or "", reads false.
                String str = in.nextString().trim();
                return "1".equals(str) || "true".equalsIgnoreCase(str);
            case NULL:
                in.nextNull();
                return false;
            default:
                // Objects and arrays end up here and make parsing fail, rather than being read as
                // false.
                throw new IllegalStateException("Expected BOOLEAN, NUMBER or STRING but was " + jsonToken);
        }
    }

}
