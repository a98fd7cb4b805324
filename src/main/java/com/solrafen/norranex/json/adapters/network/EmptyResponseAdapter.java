/*
 * Maps EmptyResponse for Gson. Reading returns a new instance without consuming any tokens from
 * the reader, and writing emits nothing to the writer.
 */
package com.solrafen.norranex.json.adapters.network;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.network.responses.EmptyResponse;

import java.io.IOException;

public class EmptyResponseAdapter extends TypeAdapter<EmptyResponse> {

    @Override
    public void write(JsonWriter out, EmptyResponse value) {
    }

    @Override
    public EmptyResponse read(JsonReader in) throws IOException {
        return new EmptyResponse();
    }

}
