/*
 * Glide target that adds the loaded drawable to the view's existing StateListDrawable background
 * under the given state set, then refreshes the view's drawable state so the new entry can show at
 * once. If the background is not a StateListDrawable, the loaded drawable is dropped.
 */
package com.solrafen.norranex.imageloader;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;

public class StateListDrawableTarget extends CustomViewTarget<View, Drawable> {
    private final int[] state;

    public StateListDrawableTarget(@NonNull View view,
                                   int[] state,
                                   int tagId) {
        super(view, tagId);
        this.state = state;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource,
                                @Nullable Transition<? super Drawable> transition) {
        Drawable existingBg = view.getBackground();
        if (existingBg instanceof StateListDrawable) {
            ((StateListDrawable) existingBg).addState(state, resource);
            view.refreshDrawableState();
        }
    }
}
