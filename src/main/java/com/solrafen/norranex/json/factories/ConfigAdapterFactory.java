/*
 * Gson factory that supplies the custom adapters used while parsing the app config. Each call
 * compares the requested raw type against a fixed set of classes and returns a new adapter for the
 * first match, or null so that Gson carries on with its other factories. Colors are read through
 * the SColor model and written back as red, green, blue and alpha components.
 */
package com.solrafen.norranex.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.NavigationSettings;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.MultiTabControl;
import com.solrafen.norranex.config.controls.MultiplePhotoInput;
import com.solrafen.norranex.config.themes.NavigationTheme;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.config.themes.common.SColor;
import com.solrafen.norranex.json.adapters.common.NavigationSettingsTypeAdapter;
import com.solrafen.norranex.json.adapters.controls.AdvancedLabelTypeAdapter;
import com.solrafen.norranex.json.adapters.controls.MultiTabTypeAdapter;
import com.solrafen.norranex.json.adapters.controls.MultiplePhotoInputTypeAdapter;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.json.adapters.themes.NavigationThemeTypeAdapter;

import java.io.IOException;

/**
 * The adapters used while parsing the app config: the controls that Gson builds whole, the
 * navigation settings and theme, colors (written in the config as SColor objects) and 0/1 flags.
 * Classes are matched exactly, so subclasses fall through to Gson's own handling.
 */
public class ConfigAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Gson asks a factory once per type and caches the adapter it returns, so each adapter
        // below is built once per Gson instance and type, not once per value.
        Class<? super T> rawType = type.getRawType();
        if (rawType == AdvancedLabel.class) {
            return (TypeAdapter<T>) new AdvancedLabelTypeAdapter(gson);
        }
        if (rawType == MultiTabControl.class) {
            return (TypeAdapter<T>) new MultiTabTypeAdapter(gson);
        }
        if (rawType == MultiplePhotoInput.class) {
            return (TypeAdapter<T>) new MultiplePhotoInputTypeAdapter(gson);
        }
        if (rawType == NavigationSettings.class) {
            return (TypeAdapter<T>) new NavigationSettingsTypeAdapter();
        }
        if (rawType == NavigationTheme.class) {
            return (TypeAdapter<T>) new NavigationThemeTypeAdapter(gson);
        }
        if (rawType == Color.class) {
            return (TypeAdapter<T>) new ColorTypeAdapter(gson);
        }
        // Both the boxed and the primitive type are matched, so boolean fields also accept 0/1 and
        // string flags, and a JSON null in them reads as false.
        if (rawType == Boolean.class || rawType == boolean.class) {
            return (TypeAdapter<T>) new BooleanAdapter();
        }
        // Returning null for every other type lets Gson fall back to its own adapters and to any
        // later factories.
        return null;
    }

    /**
     * Reads a color object through SColor; JSON null gives a null color.
     */
    private static class ColorTypeAdapter extends TypeAdapter<Color> {

        /**
         * Kept only so that reading can hand the color object to whatever adapter this Gson has
         * for SColor.
         */
        private final Gson gson;

        ColorTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, Color value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            // The color is a packed ARGB int; Android's Color.red, green, blue and alpha pull out
            // its four 0 to 255 bytes.
            int color = value.getValue();
            out.beginObject()
                    .name("red").value(android.graphics.Color.red(color))
                    .name("green").value(android.graphics.Color.green(color))
                    .name("blue").value(android.graphics.Color.blue(color))
                    .name("alpha").value(android.graphics.Color.alpha(color) / 255.0)
                    .endObject();
        }

        @Override
        public Color read(JsonReader in) throws IOException {
            // The null token is consumed before returning, so the reader is left on the next
            // value.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // The whole color object is read with the SColor adapter and then turned into a packed
            // int by getIntColor.
            SColor sColor = gson.fromJson(in, SColor.class);
            return new Color(sColor.getIntColor());
        }
    }
}
