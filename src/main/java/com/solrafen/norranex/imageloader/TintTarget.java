/*
 * Tints each drawable Glide delivers before the ImageView shows it, by routing setResource through
 * Tinter with the colours given at construction.
 */
package com.solrafen.norranex.imageloader;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * Shows the loaded image in the view tinted with the given colours.
 */
public class TintTarget extends DrawableImageViewTarget {

    private final ColorStateList tint;

    public TintTarget(ImageView view, ColorStateList tint) {
        super(view);
        this.tint = tint;
    }

    @Override
    protected void setResource(Drawable resource) {
        super.setResource(Tinter.tint(resource, tint));
    }
}
