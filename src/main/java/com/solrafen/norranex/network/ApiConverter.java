/*
 * Converts between API command objects and OkHttp requests and responses using one shared Gson
 * instance. toRequest turns a command's parameter map into a form-encoded POST to its endpoint,
 * tags it with an X-Request-Id header and logs it. toResponse streams the response body through
 * Gson into the command's declared response type. handleAPIError builds an exception from an error
 * body and status code. Parsing failures are wrapped, so callers receive ParseResponseException or
 * ErrorResponseParsingException rather than raw Gson or IO errors.
 */
package com.solrafen.norranex.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.solrafen.norranex.network.commands.ApiRequest;
import com.solrafen.norranex.network.exceptions.ErrorResponseParsingException;
import com.solrafen.norranex.network.exceptions.ParseResponseException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import timber.log.Timber;

class ApiConverter {

    private final Gson gson;


    ApiConverter(Gson gson) {
        this.gson = gson;
    }

    Request toRequest(ApiRequest command, String requestId) {
        String apiEndpoint = command.getApiEndpoint();
        RequestBody body = makeSimpleRequestBody(command.getParams());

        // The body is written into a separate buffer only to build the log line; the same body
        // object is then attached to the request.
        requestToLog(apiEndpoint, body, requestId);

        return new Request.Builder()
                .post(body)
                .addHeader("X-Request-Id", requestId)
                .url(apiEndpoint)
                .build();
    }

    <T> T toResponse(ResponseBody body, ApiRequest<T> command, String requestId) throws ParseResponseException {

        Class<T> type = command.getResponseType();

        try {
            return fromJson(body.charStream(), type);
        } catch (Exception e) {
            // Any failure, such as malformed JSON, a type mismatch or an IO error while reading,
            // is wrapped together with the target type's name, so the error shows which response
            // type could not be built.
            throw new ParseResponseException(type.getName(), e.getMessage(), e);
        }
    }

    Exception handleAPIError(String body, int code) {
        Exception exception;
        try {
            exception = NorranexApiExceptionHelper.fromResponse(body, code);
        } catch (Exception e) {
            // If the error body itself cannot be turned into an API exception, the raw body and
            // code are kept instead. This method therefore always returns an exception and never
            // throws.
            exception = new ErrorResponseParsingException(body, e, code);
        }
        return exception;
    }

    private void requestToLog(final String apiEndpoint, final RequestBody body, String requestId) {
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            Timber.i("-> " + requestId + "; apiEndpoint: " + apiEndpoint + "; body: " + buffer.readUtf8());
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private <T> T fromJson(Reader json, final Class<T> classOfT) throws IOException {
        // A null reader gives a null result instead of a parse error.
        if (json == null) {
            return null;
        }
        // The adapter reads straight from the stream, so the body is never held as one string.
        // try-with-resources closes the JsonReader and, with it, the body's character stream.
        @SuppressWarnings("unchecked")
        final TypeAdapter<T> adapter = (TypeAdapter<T>) gson.getAdapter(TypeToken.get(classOfT));
        try (JsonReader jsonReader = gson.newJsonReader(json)) {
            return adapter.read(jsonReader);
        }
    }

    private RequestBody makeSimpleRequestBody(Map<String, Object> params) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String value = toJson(entry.getValue());
            formBuilder.add(entry.getKey(), value);
        }

        return formBuilder.build();
    }

    private String toJson(Object value) {
        // Strings are sent as they are, and everything else is JSON-encoded. For example, "abc"
        // stays abc instead of becoming "\"abc\"", 5 becomes 5, and a list of 1 and 2 becomes
        // [1,2].
        if (value instanceof String) return (String) value;

        return gson.toJson(value);
    }
}
