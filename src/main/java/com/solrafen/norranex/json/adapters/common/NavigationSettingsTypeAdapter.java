/*
 * Gson adapter that reads a JSON object into a new NavigationSettings by matching three keys
 * (user-info visibility, navigation type and header image URL) and skipping every other key. A
 * JSON null in place of the object yields null.
 */
package com.solrafen.norranex.json.adapters.common;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.NavigationSettings;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class NavigationSettingsTypeAdapter extends TypeAdapter<NavigationSettings> {

    private static final String NAME_SHOW_USER_INFO = "showSideNavigationUserInfo";
    private static final String NAME_HEADER_IMAGE_URL = "sideNavigationHeaderBG";

    private static final String NAME_NAVIGATION_TYPE = "navigationType";

    @Override
    public NavigationSettings read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        NavigationSettings navigationSettings = new NavigationSettings();

        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case NAME_SHOW_USER_INFO:
                    // Accepts either a JSON boolean or a string; a string goes through
                    // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
                    navigationSettings.setShowUserInfo(in.peek() == JsonToken.BOOLEAN
                            ? in.nextBoolean() : Boolean.parseBoolean(in.nextString()));
                    break;
                case NAME_NAVIGATION_TYPE:
                    // Collapses any integer to 0 or 1: 0 stays 0, while 2 or -1 become 1. A value
                    // that is not an integer makes nextInt throw.
                    navigationSettings.setNavigationType(in.nextInt() == 0 ? 0 : 1);
                    break;
                case NAME_HEADER_IMAGE_URL:
                    navigationSettings.setHeaderImageUrl(in.nextString());
                    break;
                default:
                    // Skipping consumes the whole value, nested objects included, so the next
                    // hasNext/nextName pair starts at the following key.
                    in.skipValue();
                    break;
            }

        }
        in.endObject();

        return navigationSettings;
    }

    @Override
    public void write(JsonWriter out, NavigationSettings value) throws IOException {

    }
}
