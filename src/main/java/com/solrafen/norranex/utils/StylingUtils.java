/*
 * Picks typefaces through the application's fonts provider and maps style names to Typeface style
 * constants.
 */
package com.solrafen.norranex.utils;

import android.graphics.Typeface;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;

public class StylingUtils {
    public static Typeface getAppTypeFace() {
        AppTheme theme = NorranexApplication.getAppTheme();
        // With no theme loaded, null is passed as the first name, ahead of the "Verdana" fallback.
        String target = theme != null ? theme.getGlobalFont() : null;

        return NorranexApplication.getInstance().getAppModule().getFontsProvider()
                .getTypeFaceOneOf(target, "Verdana");
    }

    public static Typeface getTypeFaceOneOf(String... names) {
        return NorranexApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(names);
    }

    /**
     * Matching is exact and case-sensitive, so null, "Bold" or any unknown value gives NORMAL.
     */
    public static int getStyleByName(String style) {
        // "normal", "bold", "italic", "bolditalic"
        if ("bold".equals(style)) {
            return Typeface.BOLD;
        } else if ("italic".equals(style)) {
            return Typeface.ITALIC;
        } else if ("bolditalic".equals(style)) {
            return Typeface.BOLD_ITALIC;
        } else {
            return Typeface.NORMAL;
        }
    }
}
