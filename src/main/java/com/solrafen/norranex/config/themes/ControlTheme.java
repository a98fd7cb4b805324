/*
 * Holds the colors, press color and font shared by themed controls, read from a JSON descriptor.
 * parseFromJsonConfig overwrites only the fields whose keys it finds, except font and pressColor,
 * which it always resets. Each resolved font is registered with the Config.
 */
package com.solrafen.norranex.config.themes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.parsers.ColorParser;

public class ControlTheme {

    private int backgroundColor;

    private int textColor;
    /**
     * -1 is the "not set" value, which as an ARGB int is also opaque white.
     */
    private int tintColor = -1;

    private int pressColor = -1;
    private boolean translucent = false;
    private String font = "Verdana";

    /**
     * A missing backgroundColor or titleColor keeps the previous value, which is 0 on a fresh
     * object. titleColor must hold a "Normal" color object. A missing font falls back to the app
     * theme's global font. Returns this so calls can be chained.
     */
    public ControlTheme parseFromJsonConfig(JsonObject descriptor, Config config) {
        JsonElement color = descriptor.get("backgroundColor");

        if (color != null) {
            backgroundColor = ColorParser.jsonToColor(color.getAsJsonObject());
        }

        JsonElement titleColor = descriptor.get("titleColor");

        if (titleColor != null) {
            textColor = ColorParser.jsonToColor(titleColor.getAsJsonObject().get("Normal").getAsJsonObject());
        }

        JsonElement fontElement = descriptor.get("font");
        if (fontElement == null) {
            this.font = NorranexApplication.getAppTheme().getGlobalFont();
        } else {
            this.font = fontElement.getAsString();
        }
        config.addFont(this.font);

        JsonElement pressColor = descriptor.get("pressColor");
        if (pressColor != null) {
            this.pressColor = ColorParser.jsonToColor(pressColor.getAsJsonObject());
        } else {
            // Resets to -1 so a second parse without pressColor drops an earlier value.
            this.pressColor = -1;
        }

        return this;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
    }

    public boolean getTranslucent() {
        return translucent;
    }

    public int getPressColor() {
        return pressColor;
    }
}
