/*
 * Contract for the colours, header font and per-item state lists that the navigation layouts read
 * to style themselves.
 */
package com.solrafen.norranex.ui.applayouts;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;

/**
 * Colours and font of the navigation views, from the app theme.
 */
public interface DecorationLayoutProvider {
    int getBackgroundColor();

    int getNavigationBackgroundColor();

    int getTextColor();

    int getHeaderColor();

    int getDividerColor();

    Typeface getHeaderFont();

    /**
     * These three item values vary with the item's state, so one object styles every state.
     */
    ColorStateList getItemTextColor();

    ColorStateList getItemIconTintList();

    StateListDrawable getItemBackground();
}
