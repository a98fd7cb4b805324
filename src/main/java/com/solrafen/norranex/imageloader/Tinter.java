/*
 * Wraps the drawable with DrawableCompat and tints it in SRC_IN mode, so the tint colour replaces
 * the drawable's colour wherever it is opaque; null input returns null.
 */
package com.solrafen.norranex.imageloader;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class Tinter {
    public static Drawable tint(Drawable input, ColorStateList tint) {
        if (input == null) return null;
        Drawable wrapDrawable = DrawableCompat.wrap(input);
        DrawableCompat.setTintList(wrapDrawable, tint);
        DrawableCompat.setTintMode(wrapDrawable, PorterDuff.Mode.SRC_IN);
        return wrapDrawable;
    }
}
