/*
 * Static helpers only; the private constructor stops anyone from making an instance.
 */
package com.solrafen.norranex.draw;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Geometry helpers of the drawing tools.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The bounds of the path, a new rect each call.
     */
    public static RectF getPathRect(Path path) {
        // A new object on every call, so callers can keep or change it without affecting anything
        // else.
        RectF rect = new RectF();
        path.computeBounds(rect, true);
        return rect;
    }
}
