/*
 * Keeps one dashed blue stroke paint and the rect to frame; draw does nothing until setRect has
 * been given a non-null rect.
 */
package com.solrafen.norranex.draw.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the dashed frame around a selected shape.
 */
public class SelectionDrawer {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect;

    public SelectionDrawer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLUE);
        // Dashes of 15 pixels with gaps of 10, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));
    }

    public void setRect(RectF rect) {
        // Kept by reference, so changes the caller makes to the rect later show on the next draw.
        this.rect = rect;
    }

    public void draw(Canvas canvas) {
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }
}
