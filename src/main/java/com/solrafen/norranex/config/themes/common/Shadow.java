/*
 * Gson fills the offsets and color from the "dx", "dy" and "color" keys; the class has getters
 * only.
 */
package com.solrafen.norranex.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * Text shadow offset and color, read by Gson.
 */
public class Shadow {

    @SerializedName("dx")
    private double dx;
    @SerializedName("dy")
    private double dy;
    /**
     * Null when the key is missing.
     */
    @SerializedName("color")
    private Color color;

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    public Color getColor() {
        return color;
    }
}
