/*
 * Lets callers style and title the bar through five calls without knowing which action bar class
 * sits underneath.
 */
package com.solrafen.norranex.application;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * One face for the framework's and AppCompat's action bars.
 */
public interface ActionBarWrapper {
    void show();

    void setBackground(Drawable drawable);

    void setTypeface(Typeface typeface);

    void setTitle(String title);

    void setDisplayHomeAsUpEnabled(boolean show);
}
