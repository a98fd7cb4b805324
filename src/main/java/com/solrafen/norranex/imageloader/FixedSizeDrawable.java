/*
 * Wraps another drawable, keeps it at a set width and height and centres it whenever its own
 * bounds change. It registers itself as the inner drawable's callback, so invalidations and
 * animation frames from inside are passed up to whoever holds the wrapper, while alpha, filters,
 * tint, state, opacity and drawing are passed down.
 */
package com.solrafen.norranex.imageloader;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Shows a drawable at a fixed size in the middle of its bounds, e.g. an icon on a larger button
 * background; tint, alpha and state go to the drawable shown.
 */
public class FixedSizeDrawable extends Drawable implements Drawable.Callback {

    private final Drawable drawable;
    private final int width;
    private final int height;

    public FixedSizeDrawable(Drawable drawable, int width, int height) {
        this.drawable = drawable;
        this.width = width;
        this.height = height;
        // Without this, the inner drawable's invalidations, such as animation frames, would never
        // reach the view showing the wrapper.
        drawable.setCallback(this);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Integer halves of the spare space: bounds 0..100 with width 24 give left 38 and right
        // 62; bounds smaller than the size give a negative margin, so the drawable overflows
        // equally on both sides.
        int left = bounds.left + (bounds.width() - width) / 2;
        int top = bounds.top + (bounds.height() - height) / 2;
        drawable.setBounds(left, top, left + width, top + height);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        // The fixed size, not the inner drawable's, so layouts measure the wrapper by it.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        drawable.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = drawable.setState(state);
        // Redraws only when the inner drawable reports that its look changed.
        if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
