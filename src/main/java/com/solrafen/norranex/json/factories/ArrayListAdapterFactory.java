/*
 * Gson factory that wraps the standard list adapter so that a list can also be read from a single
 * value. For every list type an ArrayList can fill, it pairs Gson's usual adapter for that list
 * with the adapter for its element type. Arrays and null go to the list adapter; any other token
 * is read as one element and wrapped in a new list.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The app server writes a list of one entry as the entry itself rather than as an array. Lists
 * read here accept both: a lone value becomes a list holding it, an array is read as usual.
 */
public class ArrayListAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Only List types that an ArrayList can be assigned to pass, such as List and ArrayList;
        // LinkedList or Set get null here, so Gson's other factories handle them.
        if (!List.class.isAssignableFrom(rawType) || !rawType.isAssignableFrom(ArrayList.class)) {
            return null;
        }
        // A raw List, with no type argument, reads its single element as a plain Object.
        Type elementType = Object.class;
        if (type.getType() instanceof ParameterizedType) {
            elementType = ((ParameterizedType) type.getType()).getActualTypeArguments()[0];
        }
        // getDelegateAdapter skips this factory, so the delegate is Gson's normal collection
        // adapter; using getAdapter here would hand back this same wrapper and recurse.
        TypeAdapter<List<Object>> listAdapter = (TypeAdapter<List<Object>>) gson.getDelegateAdapter(this, type);
        TypeAdapter<Object> elementAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(elementType));
        return (TypeAdapter<T>) new SingleOrArrayAdapter(listAdapter, elementAdapter);
    }

    private static class SingleOrArrayAdapter extends TypeAdapter<List<Object>> {

        private final TypeAdapter<List<Object>> listAdapter;
        private final TypeAdapter<Object> elementAdapter;

        SingleOrArrayAdapter(TypeAdapter<List<Object>> listAdapter, TypeAdapter<Object> elementAdapter) {
            this.listAdapter = listAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public void write(JsonWriter out, List<Object> value) throws IOException {
            // Writing is left wholly to the delegate, so a list of one entry is always written as
            // an array, never as a bare value.
            listAdapter.write(out, value);
        }

        @Override
        public List<Object> read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.BEGIN_ARRAY || token == JsonToken.NULL) {
                // Gson's collection adapter turns JSON null into a null list, not an empty one.
                return listAdapter.read(in);
            }
            // For List<String>, the input "abc" becomes ["abc"]; for a list of objects, a lone
            // {...} becomes a list holding that one object.
            List<Object> result = new ArrayList<>();
            result.add(elementAdapter.read(in));
            return result;
        }
    }
}
