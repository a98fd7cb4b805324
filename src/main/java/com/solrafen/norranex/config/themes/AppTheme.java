/*
 * Reads the app's visual theme out of a parsed JSON config and keeps the results for views to
 * query. parseFromJson must run before any getter gives a useful value. It fills the inherited
 * backgroundColor, navBarColor and foregroundColor along with its own list and search colors.
 * Button parsing goes to ButtonTheme, navigation parsing to NavigationTheme, and input and label
 * themes are mapped by Gson. Fonts met along the way are registered on the Config that is passed
 * in.
 */
package com.solrafen.norranex.config.themes;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ColorParser;

import java.util.HashMap;
import java.util.Map;

public class AppTheme extends AppThemeLite {

    /**
     * Only logoIcon starts as an empty string. globalFont stays null until parseFromJson assigns
     * it.
     */
    private String globalFont, logoIcon = "";
    /**
     * Input themes keyed by their own name. The built-in default is inserted first, so a config
     * entry with the same name replaces it.
     */
    private Map<String, InputTheme> inputThemes;

    private ButtonTheme buttonTheme;
    private NavigationTheme navigationTheme;
    private BackgroundLabelTheme backgroundLabelTheme;
    private TextLabelTheme textLabelTheme;

    private int listBackgroundColor;
    private int listAltBackgroundColor;
    private int listHeaderColor;
    private int listTextColor;
    private int searchBackgroundColor;

     /**
      * The path theme.viewTheme.backgroundColor and the searchBarTheme, navBarTheme and
      * tableTheme.cellTheme color objects are required. A missing key makes get return null, and
      * the chained call then throws NullPointerException.
      */
     public void parseFromJson(JsonObject json, Config config, Gson gson) {

        JsonObject theme = json.get("theme").getAsJsonObject();

        JsonObject viewTheme = theme.get("viewTheme").getAsJsonObject();

        // A missing globalFont key falls back to Verdana. This runs before ButtonTheme parsing,
        // which may read a global font.
        JsonElement globalFontEl = theme.get("globalFont");
        if (globalFontEl != null) {
            globalFont = globalFontEl.getAsString();
        } else {
            globalFont = "Verdana";
        }

        backgroundColor = ColorParser.jsonToColor(viewTheme.get("backgroundColor").getAsJsonObject());
        searchBackgroundColor = ColorParser.jsonToColor(theme.get("searchBarTheme").getAsJsonObject().get("tintColor").getAsJsonObject());
        navBarColor = ColorParser.jsonToColor(theme.get("navBarTheme").getAsJsonObject().get("tintColor").getAsJsonObject());

        JsonObject tableTheme = theme.get("tableTheme").getAsJsonObject();
        // The app-wide foreground color comes from the table's section text color.
        foregroundColor = ColorParser.jsonToColor(tableTheme.get("sectionTextColor").getAsJsonObject());


        JsonObject cellTheme = tableTheme.get("cellTheme").getAsJsonObject();
        listBackgroundColor = ColorParser.jsonToColor(cellTheme.get("backgroundColor").getAsJsonObject());
        listAltBackgroundColor = ColorParser.jsonToColor(cellTheme.get("altBackgroundColor").getAsJsonObject());
        // Cell textColor becomes the list header color, and detailTextColor becomes the list body
        // text color.
        listHeaderColor = ColorParser.jsonToColor(cellTheme.get("textColor").getAsJsonObject());
        listTextColor = ColorParser.jsonToColor(cellTheme.get("detailTextColor").getAsJsonObject());


        // Null when the theme has no buttonTheme object.
        buttonTheme = ButtonTheme.parseFromJson(theme, config);
        navigationTheme = NavigationTheme.fromJson(theme, gson);

        inputThemes = new HashMap<>();
        // The default theme is built from app resources, so the application context must already
        // be available.
        InputTheme defaultInputTheme = DefaultInputThemeFactoryKt.create(NorranexApplication.getContext().getResources());
        inputThemes.put(defaultInputTheme.getName(), defaultInputTheme);
        if (theme.has("inputTheme")) {
            JsonArray inputThemesArray = theme.get("inputTheme").getAsJsonArray();
            // Each array element must be a JSON object. When two entries share a name, the later
            // one wins.
            for (JsonElement element : inputThemesArray) {
                JsonObject inputThemeJson = element.getAsJsonObject();
                InputTheme inputTheme = gson.fromJson(inputThemeJson, InputTheme.class);
                inputThemes.put(inputTheme.getName(), inputTheme);
            }
        }

        // Both label themes stay null when their keys are absent, so callers must check for null.
        if (theme.has("backgroundLabelTheme")) {
            backgroundLabelTheme = gson.fromJson(theme.getAsJsonObject("backgroundLabelTheme"), BackgroundLabelTheme.class);
        }
        if (theme.has("textLabelTheme")) {
            textLabelTheme = gson.fromJson(theme.getAsJsonObject("textLabelTheme"), TextLabelTheme.class);
            // The label font is registered so it can be loaded along with the others.
            config.addFont(textLabelTheme.getFontName());
        }

        // The icon is read from the top-level JSON, not from the theme object. If it is absent,
        // the empty string is kept.
        JsonElement logoIconEl = json.get("icon");
        if (logoIconEl != null) {
            logoIcon = logoIconEl.getAsString();
        }
    }

    public String getGlobalFont(){return globalFont;}

    public int getListBackgroundColor() { return listBackgroundColor; }

    public int getListAltBackgroundColor() { return listAltBackgroundColor; }

    public int getListHeaderColor() { return listHeaderColor; }

    public int getListTextColor() { return listTextColor; }

    public int getSearchBackgroundColor() { return searchBackgroundColor; }

    public ButtonTheme getButtonTheme() { return buttonTheme; }

    /**
     * A null name selects the "defaultInputTheme" key. An unknown name returns null.
     */
    public InputTheme getInputThemeByName(String name) {
        if (name == null) {
            name = "defaultInputTheme";
        }
        return inputThemes.get(name);
    }

    public NavigationTheme getNavigationTheme() {
        return navigationTheme;
    }

    public BackgroundLabelTheme getBackgroundLabelTheme() {
        return backgroundLabelTheme;
    }

    public TextLabelTheme getTextLabelTheme() {
        return textLabelTheme;
    }
}
