/*
 * Holds a themed border's color, width and radius, read by Gson through the serialized names. The
 * empty constructor is marked as Jackson's creator, so values absent from the input stay null or
 * zero.
 */
package com.solrafen.norranex.config.themes.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.gson.annotations.SerializedName;

public class Border {

    @SerializedName("color")
    private Color color;

    @SerializedName("width")
    private int width;

    @SerializedName("radius")
    private int radius;

    @JsonCreator
    public Border() {
    }

    public Color getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public int getRadius() {
        return radius;
    }
}
