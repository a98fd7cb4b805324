/*
 * Reads a navigation theme from a JSON object and maps each known colour key to a setter on a new
 * NavigationTheme. The supplied Gson parses each colour as an SColor, and only its int form is
 * stored. Unknown keys are logged and skipped, so the reader stays on the next name. A JSON null
 * gives a null theme.
 */
package com.solrafen.norranex.json.adapters.themes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solrafen.norranex.config.themes.NavigationTheme;
import com.solrafen.norranex.config.themes.common.SColor;

import java.io.IOException;

import timber.log.Timber;

public class NavigationThemeTypeAdapter extends TypeAdapter<NavigationTheme> {

    private final Gson gson;

    public NavigationThemeTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, NavigationTheme value) throws IOException {

    }

    @Override
    public NavigationTheme read(JsonReader in) throws IOException {
        // A literal null must be consumed with nextNull before returning, or the reader would
        // still be positioned on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        // Properties missing from the JSON keep whatever defaults the NavigationTheme constructor
        // sets.
        NavigationTheme result = new NavigationTheme();

        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "navMenuBgColor":
                    // The shared Gson reads the whole nested colour value from this reader, so the
                    // loop resumes at the next property name.
                    SColor bgColor = gson.fromJson(in, SColor.class);
                    result.setBackgroundColor(bgColor.getIntColor());
                    break;
                case "navMenuFgColor":{
                    SColor fgColor = gson.fromJson(in, SColor.class);
                    result.setForegroundColor(fgColor.getIntColor());
                    break;
                }
                case "selItemBgColor": {
                    SColor selBgColor = gson.fromJson(in, SColor.class);
                    result.setSelectBackgroundColor(selBgColor.getIntColor());
                    break;
                }
                case "selItemFgColor": {
                    SColor selFgColor = gson.fromJson(in, SColor.class);
                    result.setSelectForegroundColor(selFgColor.getIntColor());
                    break;
                }
                case "dividerColor": {
                    SColor dividerColor = gson.fromJson(in, SColor.class);
                    result.setDividerColor(dividerColor.getIntColor());
                    break;
                }
                case "snheaderFgColor": {
                    SColor headerColor = gson.fromJson(in, SColor.class);
                    result.setHeaderColor(headerColor.getIntColor());
                    break;
                }
                // An unknown key is logged at warning level and its value is skipped whole, even
                // when nested, so parsing continues at the next name.
                default:
                    Timber.w("Unexpected theme property: " + name);
                    in.skipValue();
            }
        }
        in.endObject();
        return result;
    }
}
