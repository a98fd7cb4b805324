/*
 * Supplies the photo set input's background and the background of its add cell for a given
 * context.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Makes the backgrounds of the photo set input: its own, and the one of its "add a photo" cell.
 */
public interface DrawableFactory {
    Drawable getBackgroundDrawable(Context context);

    Drawable getActionDrawable(Context context);
}
