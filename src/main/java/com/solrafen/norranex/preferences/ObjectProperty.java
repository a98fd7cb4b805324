/*
 * Keeps one value of type T as a JSON string under a single key of the preferences held by a
 * VersionedPrefs, using Gson with the full generic type so that parameterized types such as lists
 * read back with their element types.
 */
package com.solrafen.norranex.preferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class ObjectProperty<T> {
    private VersionedPrefs prefs;
    private Gson gson;
    private final String TAG;
    private final String key;
    private final Type type;

    public ObjectProperty(VersionedPrefs prefs, Gson gson, String key, TypeToken<T> typeToken) {
        this.prefs = prefs;
        this.gson = gson;
        this.key = key;
        type = typeToken.getType();
        TAG = "ObjectProperty<" + typeToken.getRawType().getSimpleName() + ">";
    }

    /**
     * Returns null when the key is missing, holds blank text, or holds text Gson cannot parse; a
     * parse failure is only logged.
     */
    public T get() {
        T result = null;
        String serialized = prefs.getSharedPreferences().getString(key, null);
        if (StringUtils.isNotBlank(serialized)) {
            try {
                result = gson.fromJson(serialized, type);
            } catch (JsonSyntaxException e) {
                Timber.e(e);
            }
        }
        return result;
    }

    public void set(T object) {
        String serialized = gson.toJson(object);
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following get() sees the new value.
        prefs.getSharedPreferences().edit().putString(key, serialized).apply();
    }
}
