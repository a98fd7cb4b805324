/*
 * Holds one int color value, set by the constructor and read through getValue; there is no setter.
 */
package com.solrafen.norranex.config.themes.common;

/**
 * A packed ARGB color. In the config it is written as an SColor object (red, green, blue, alpha),
 * which the config's Gson turns into this.
 */
public class Color {

    private int value;

    public Color(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
