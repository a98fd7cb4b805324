/*
 * Draws an icon over a filled oval in a fixed color. Both are sized to the drawable's bounds
 * whenever those bounds change, and the icon can then be inset to leave a colored ring around it.
 */
package com.solrafen.norranex.presentation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

public class ColoredCircleDrawable extends Drawable {

    private Shape shape = new OvalShape();
    private int color = Color.TRANSPARENT;
    private Paint backgroundDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.DITHER_FLAG);
    private Drawable icon;


    public ColoredCircleDrawable(int color, Drawable icon) {
        this.color = color;
        this.icon = icon;
    }

    @Override
    public void draw(Canvas canvas) {
        backgroundDrawingPaint.setColor(color);
        // The oval is painted first so that the icon lies on top of it.
        shape.draw(canvas, backgroundDrawingPaint);

        icon.draw(canvas);
    }

    private void resizeDrawables(Rect bounds) {
        shape.resize(bounds.width(), bounds.height());
        // Sets the icon back to the full bounds, which drops any inner padding applied earlier.
        icon.setBounds(bounds);
    }

    /**
     * Insets the icon's current bounds on every side, so call it after the bounds are set;
     * repeated calls add up. For example, bounds 0,0,100,100 with padding 10 become 10,10,90,90.
     */
    public void setInnerPadding(int padding) {
        Rect bounds = icon.getBounds();
        icon.setBounds(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        resizeDrawables(bounds);
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
