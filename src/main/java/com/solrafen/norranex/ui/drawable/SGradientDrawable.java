/*
 * Adds to GradientDrawable a drop shadow, fully rounded sides and a stroke width kept as a float.
 * Every setter records its value in a field before passing it on, so SGradientState can replay the
 * same calls on a new instance. updateShapeBounds keeps the rounded radius and the shadow's bounds
 * in step with the drawable's bounds. draw paints the shadow first, then the shape shrunk by the
 * shadow offset.
 */
package com.solrafen.norranex.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * A GradientDrawable with what the themes add: a stroke of fractional width, a drop shadow below
 * and right of the shape, and fully rounded sides. Its copies (getConstantState) keep all of it.
 */
public class SGradientDrawable extends GradientDrawable {

    /**
     * Black at alpha 80 of 255, painted beneath the shape.
     */
    private static final int SHADOW_COLOR = Color.argb(80, 0, 0, 0);

    private Orientation orientation;
    private int[] colors;
    /**
     * Boxed fields stay null until their setter runs, so a copy replays only what was set.
     */
    private Integer color;
    private Integer gradientType;
    private Float gradientRadius;
    private Float cornerRadius;
    /**
     * -1 means no stroke was set.
     */
    private float strokeWidth = -1;
    private int strokeColor;
    private int shadow = 0;
    private boolean roundSides = false;
    /**
     * Separate plain drawable for the shadow. It gets the same corner radius and bounds offset by
     * shadow.
     */
    private final GradientDrawable shadowDrawable = new GradientDrawable();

    public SGradientDrawable() {
        super();
    }

    public SGradientDrawable(Orientation orientation, int[] colors) {
        super(orientation, colors);
        this.orientation = orientation;
        this.colors = colors;
    }

    @Override
    public void setColor(int argb) {
        color = argb;
        super.setColor(argb);
    }

    @Override
    public void setGradientType(int gradient) {
        gradientType = gradient;
        super.setGradientType(gradient);
    }

    @Override
    public void setGradientRadius(float radius) {
        gradientRadius = radius;
        super.setGradientRadius(radius);
    }

    @Override
    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        super.setCornerRadius(radius);
        shadowDrawable.setCornerRadius(radius);
    }

    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        // GradientDrawable takes whole pixels, at least one: 0.4 becomes 1 and 2.6 becomes 3. The
        // exact width is kept for copies.
        super.setStroke(Math.max(1, Math.round(width)), color);
    }

    /**
     * The shadow's offset in pixels; the shape keeps that much room at its right and bottom.
     */
    public void setShadow(int shadow) {
        this.shadow = shadow;
        shadowDrawable.setColor(SHADOW_COLOR);
        updateShapeBounds(getBounds());
        invalidateSelf();
    }

    /**
     * Rounds the left and right sides fully, whatever the height.
     */
    public void setRoundSides(boolean roundSides) {
        this.roundSides = roundSides;
        updateShapeBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShapeBounds(bounds);
    }

    private void updateShapeBounds(Rect bounds) {
        if (roundSides) {
            // Half the shape's drawn height, e.g. height 48 and shadow 4 give 22. super is called
            // directly so the recorded cornerRadius is not replaced.
            float radius = (bounds.height() - shadow) / 2f;
            super.setCornerRadius(radius);
            shadowDrawable.setCornerRadius(radius);
        }
        if (shadow > 0) {
            // The shadow is shifted down and right: bounds 0,0,100,48 with shadow 4 give
            // 4,4,100,48.
            shadowDrawable.setBounds(bounds.left + shadow, bounds.top + shadow, bounds.right, bounds.bottom);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (shadow <= 0) {
            super.draw(canvas);
            return;
        }
        shadowDrawable.draw(canvas);
        Rect bounds = getBounds();
        // Saves the canvas so restoreToCount undoes the scale for whatever draws next.
        int save = canvas.save();
        // The shape is drawn over the shadow, smaller by the shadow's offset.
        float scaleX = bounds.width() > 0 ? (bounds.width() - shadow) / (float) bounds.width() : 1f;
        float scaleY = bounds.height() > 0 ? (bounds.height() - shadow) / (float) bounds.height() : 1f;
        // Scaling about the top-left corner keeps the shape there. With width 100 and shadow 4 the
        // factor is 0.96, so the shape covers 96 pixels and 4 pixels of shadow show to its right.
        // A zero size keeps a factor of 1 rather than dividing by zero.
        canvas.scale(scaleX, scaleY, bounds.left, bounds.top);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public ConstantState getConstantState() {
        // The state holds this drawable itself, so a copy takes the values it has when newDrawable
        // runs.
        return new SGradientState(this);
    }

    private static final class SGradientState extends ConstantState {
        private final SGradientDrawable source;

        SGradientState(SGradientDrawable source) {
            this.source = source;
        }

        @Override
        public Drawable newDrawable() {
            SGradientDrawable copy = source.orientation != null
                    ? new SGradientDrawable(source.orientation, source.colors)
                    : new SGradientDrawable();
            if (source.color != null) {
                copy.setColor(source.color);
            }
            if (source.gradientType != null) {
                copy.setGradientType(source.gradientType);
            }
            if (source.gradientRadius != null) {
                copy.setGradientRadius(source.gradientRadius);
            }
            if (source.cornerRadius != null) {
                copy.setCornerRadius(source.cornerRadius);
            }
            if (source.strokeWidth >= 0) {
                copy.setStroke(source.strokeWidth, source.strokeColor);
            }
            if (source.shadow > 0) {
                copy.setShadow(source.shadow);
            }
            // Round sides are applied last, so once the copy gets bounds, their radius replaces
            // any corner radius replayed above.
            copy.setRoundSides(source.roundSides);
            return copy;
        }

        @Override
        public int getChangingConfigurations() {
            // Declares no configuration changes that affect this state.
            return 0;
        }
    }
}
