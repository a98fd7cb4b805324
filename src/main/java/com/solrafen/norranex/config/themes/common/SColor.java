/*
 * Gson fills the channels and alpha; getIntColor packs them into one int with Android's
 * Color.argb.
 */
package com.solrafen.norranex.config.themes.common;

import com.google.gson.annotations.SerializedName;

/**
 * A color as the config writes it: 0 to 255 channels and an alpha fraction from 0 to 1.
 */
public class SColor {

    @SerializedName("red")
    private int red;
    @SerializedName("green")
    private int green;
    @SerializedName("blue")
    private int blue;
    @SerializedName("alpha")
    private double alpha = 1;

    /**
     * Alpha is scaled to 0..255 and truncated, the same way ColorParser does it.
     */
    public int getIntColor() {
        // Alpha 0.5 gives (int) 127.5, so 127; a missing alpha keeps its default 1 and gives 255.
        return android.graphics.Color.argb((int) (alpha * 255), red, green, blue);
    }
}
