/*
 * Derives translucent colors and hands out route colors in turn from a fixed list, whose position
 * is shared by the whole process.
 */
package com.solrafen.norranex.utils;

import android.graphics.Color;

/**
 * Color helpers: translucent variants of a color, and the colors routes are drawn in.
 */
public class ColorUtils {

    private static final int[] ROUTE_COLORS = new int[]{
            Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.YELLOW, Color.BLACK
    };

    /**
     * Index of the next route color, read and advanced only inside synchronized getNextColor so
     * concurrent callers never read the same index; e.g. the eighth call gives BLUE again.
     */
    private static int nextColorIndex = 0;

    /**
     * The color with its alpha multiplied by factor, e.g. opaque red and 0.5f give alpha 128.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Each call gives the next color of a fixed list, starting over after the last one.
     */
    public static synchronized int getNextColor() {
        int color = ROUTE_COLORS[nextColorIndex];
        nextColorIndex = (nextColorIndex + 1) % ROUTE_COLORS.length;
        return color;
    }

    public static int getDefaultColor() {
        return ROUTE_COLORS[0];
    }
}
