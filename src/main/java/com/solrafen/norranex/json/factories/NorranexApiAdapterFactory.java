/*
 * Gson factory for API responses that swaps the adapters for integers and flags. Boxed and
 * primitive types are matched alike, so int and boolean fields are covered as well as Integer and
 * Boolean.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.json.adapters.primitives.IntegerTypeAdapter;

/**
 * The app server sends numbers and flags as strings as often as not: integers go through
 * IntegerTypeAdapter and flags through BooleanAdapter.
 */
public class NorranexApiAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Matching int.class as well as Integer.class matters because Gson asks for the primitive
        // type when it reads a primitive field.
        if (rawType == Integer.class || rawType == int.class) {
            return (TypeAdapter<T>) new IntegerTypeAdapter();
        }
        if (rawType == Boolean.class || rawType == boolean.class) {
            return (TypeAdapter<T>) new BooleanAdapter();
        }
        // Every other type gets null, so Gson uses its built-in adapters for it.
        return null;
    }
}
