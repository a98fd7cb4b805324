/*
 * Keeps a string-to-string localization table in a SharedPreferences file, one entry per key. A
 * save replaces the whole table, and a load rebuilds it as a plain map.
 */
package com.solrafen.norranex.application;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link LocalizationsCache} which uses {@link SharedPreferences} to store.
 */
public class SettingsLocalizationsCache implements LocalizationsCache {

    /**
     * Every entry in this preferences file is treated as a localization, so it should not be
     * shared with other settings.
     */
    private SharedPreferences preferences;

    public SettingsLocalizationsCache(SharedPreferences preferences) {
        super();
        this.preferences = preferences;
    }

    @Override
    public boolean isEmpty() {
        // True when the file holds no keys of any type.
        return preferences.getAll().isEmpty();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    @Override
    public Map<String, String> load() {
        Map<String, ?> rawLocalizations = preferences.getAll();
        if (rawLocalizations.isEmpty()) {
            // Null rather than an empty map when nothing is stored, so callers can tell "no cache"
            // apart from a loaded table.
            return null;
        }
        Map<String, String> localizations = new HashMap<>();
        for (Map.Entry<String, ?> entry : rawLocalizations.entrySet()) {
            // getAll returns untyped values, so each one goes through toString to become a string.
            localizations.put(entry.getKey(), entry.getValue().toString());
        }
        return localizations;
    }

    @Override
    public void save(Map<String, String> localizations) {
        // The old table is cleared first so keys missing from the new map do not linger. Saving an
        // empty map leaves the file empty, and load then returns null.
        clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : localizations.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
