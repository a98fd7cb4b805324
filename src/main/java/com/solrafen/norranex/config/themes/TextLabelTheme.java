/*
 * Gson fills the four fields from keys of the same names; the class has getters and no setters.
 */
package com.solrafen.norranex.config.themes;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.config.themes.common.Color;
import com.solrafen.norranex.config.themes.common.Shadow;

/**
 * Text style of advanced labels, read by Gson; the app theme holds the default one.
 */
public class TextLabelTheme {

    @SerializedName("fontName")
    private String fontName;
    /**
     * A missing key leaves fontSize at 0 and color or shadow null, so readers must handle both.
     */
    @SerializedName("fontSize")
    private float fontSize;
    @SerializedName("color")
    private Color color;
    @SerializedName("shadow")
    private Shadow shadow;

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Color getColor() {
        return color;
    }

    public Shadow getShadow() {
        return shadow;
    }
}
