package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for the ZXing Barcode Scanner's ViewfinderView, which no registry serves: the scan
 * screen's view. It shows a dark preview with a framing rectangle, or, once a code is read, the
 * frame it was read from.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint();
    private final Rect frame = new Rect();
    private Bitmap resultBitmap;

    public ViewfinderView(Context context) {
        super(context);
    }

    /**
     * Shows the frame a code was read from in place of the preview; null shows the preview again.
     */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height) * 5 / 8;
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        canvas.drawColor(Color.DKGRAY);
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, null, frame, null);
        } else {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            canvas.drawRect(frame, paint);
        }
    }
}
