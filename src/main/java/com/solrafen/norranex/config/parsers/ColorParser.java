/*
 * Converts JSON colors that have a fractional alpha (0 to 1) and integer red, green and blue
 * channels into packed ARGB ints.
 */
package com.solrafen.norranex.config.parsers;

import android.graphics.Color;

import com.google.gson.JsonObject;

public class ColorParser {

    public static int jsonToColor(JsonObject jsonObject) {
        // Alpha is scaled and truncated, e.g. 0.5 gives 127.
        return Color.argb((int) (jsonObject.get("alpha").getAsDouble() * 255),
                jsonObject.get("red").getAsInt(),
                jsonObject.get("green").getAsInt(),
                jsonObject.get("blue").getAsInt());
    }

    public static int jsonToIntColor(JsonObject color) {

        int alpha = (int) Math.floor((color.get("alpha").getAsDouble() * 255));
        int red = color.get("red").getAsInt();
        int green = color.get("green").getAsInt();
        int blue = color.get("blue").getAsInt();

        // Channels are OR-ed without masking, so each must stay within 0 to 255 to keep to its
        // byte; alpha 1.0, red 255, green 0, blue 0 gives 0xFFFF0000.
        return blue | (green << 8) | (red << 16) | (alpha << 24);
    }

}
