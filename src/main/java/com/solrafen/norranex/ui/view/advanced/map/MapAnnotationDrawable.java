/*
 * Draws a filled rounded rectangle with a triangular arrow centred on its bottom edge, shaped like
 * a callout bubble. When orientation is 1, the canvas is flipped vertically around its centre
 * while drawing, so the arrow points up. getPadding returns the insets that keep content clear of
 * the corners and the arrow.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class MapAnnotationDrawable extends Drawable {

    private int cornerRadius = 20;
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public int arrowHeight = 50;
    public int arrowWidth = 100;
    public int orientation = 1;

    public MapAnnotationDrawable() {
        super();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
    }

    public MapAnnotationDrawable(int color, int arrowSize, int cornerRadius) {
        this();
        setColor(color);
        setCornerRadius(cornerRadius);
        setArrowSize(arrowSize);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setArrowSize(int size) {
        this.arrowHeight = size;
        // The arrow is twice as wide as it is high: a size of 25 gives a 25 high, 50 wide arrow.
        this.arrowWidth = size * 2;
    }

    @Override
    public void draw(Canvas canvas) {
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        RectF rect = new RectF(0, 0, width, height);
        //realsize of rect with arrow = height
        rect.set(rect.left, rect.top, rect.right, rect.bottom - arrowHeight);


        path.reset();
        path.addRoundRect(rect, radius(cornerRadius), Path.Direction.CW);
        path.moveTo(rect.centerX() - arrowWidth / 2, rect.bottom);
        path.rLineTo(arrowWidth / 2, arrowHeight);
        path.rLineTo(arrowWidth / 2, -arrowHeight);
        path.close();
        if (orientation == 1) {
            flipCanvasVertically(canvas);
        }
        canvas.drawPath(path, paint);
        if (orientation == 1) {
            // Scaling by -1 about the centre is its own inverse, so the second flip returns the
            // canvas to its prior state.
            flipCanvasVertically(canvas);
        }
    }

    private void flipCanvasVertically(Canvas canvas) {
        canvas.scale(1f, -1f, canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    private float[] radius(float r) {
        float[] out = new float[8];
        // addRoundRect takes an x and a y radius for each of the four corners, so all eight are
        // set to the same value.
        for (int i = 0; i < 8; i++) {
            out[i] = r;
        }
        return out;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Rect getPadding() {
        if (orientation == 1) {
            // When flipped, the arrow is at the top, so its height goes into the top inset: radius
            // 20 and arrow 50 give a top of 70.
            return new Rect(cornerRadius, cornerRadius + arrowHeight, cornerRadius, cornerRadius);
        }
        return  new Rect(cornerRadius, cornerRadius, cornerRadius, cornerRadius + arrowHeight);
    }
}
