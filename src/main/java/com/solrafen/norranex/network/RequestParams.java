/*
 * Collects POST parameters by key for PostRequest and for query-string output. Values may be
 * strings or any object, including File and InputStream. getParams exposes the live map, while
 * addToUri and toString use only the non-null, non-binary values, as strings.
 */
package com.solrafen.norranex.network;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class RequestParams {

    /**
     * Because this is a HashMap, a repeated key keeps only the last value, and iteration order,
     * hence part and query order, is unspecified.
     */
    private final Map<String, Object> params = new HashMap<>();

    public RequestParams() {
    }

    public RequestParams command(String name) {
        params.put("cmd", name);
        return this;
    }

    public RequestParams add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestParams add(String key, Boolean value) {
        // The value is converted at once, so a null Boolean throws NullPointerException here.
        params.put(key, value.toString());
        return this;
    }

    public RequestParams add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    private Map<String, String> getStringParams() {
        Map<String, String> stringMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value != null && !(value instanceof File || value instanceof InputStream)) {
                stringMap.put(name, value.toString());
            }
        }
        return stringMap;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addToUri(Uri.Builder builder) {
        Map<String, String> stringParams = getStringParams();
        for (String key : stringParams.keySet()) {
            builder.appendQueryParameter(key, stringParams.get(key));
        }
    }

    @Override
    public String toString() {
        Uri.Builder urlBuilder = new Uri.Builder();
        addToUri(urlBuilder);
        // PostRequest logs this string, and binary values never appear in it.
        return urlBuilder.build().getEncodedQuery();
    }

    public Object get(String key) {
        return params.get(key);
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }
}
