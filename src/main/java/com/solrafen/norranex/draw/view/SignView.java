/*
 * Draws the page and handles touches in one of two modes. Touch positions are divided by the page
 * scale, and onDraw scales the canvas by the same factor, so shapes are stored and drawn in page
 * coordinates. getBitmap draws the same page without scaling. In draw mode a touch makes a shape
 * from the factory and adds it to the list when the finger lifts; in move mode it selects the
 * topmost movable shape under the finger and drags it. Shapes are drawn in list order, so later
 * ones cover earlier ones.
 */
package com.solrafen.norranex.draw.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.Movable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page drawn on. Shapes are kept in page coordinates (the page size given, or the view's own
 * size when none is), so the view can be shown smaller than the page and the saved bitmap still
 * has the page's size.
 */
public class SignView extends View {

    /**
     * Makes the shape a new touch draws.
     */
    interface ToolFactory {
        DrawTool createTool();
    }

    /**
     * If either is 0 or less, there is no page size and the view's own size is used instead.
     */
    private final int pageWidth;
    private final int pageHeight;
    private final int pageColor;
    /**
     * Finished shapes in drawing order; only ACTION_UP adds to it and only clear empties it.
     */
    private final List<DrawTool> shapes = new ArrayList<>();
    private Bitmap backgroundImage;
    private ToolFactory toolFactory;
    private boolean moveMode;
    /**
     * The shape the current touch is drawing; null between touches.
     */
    private DrawTool currentShape;
    /**
     * The shape being dragged; this field is cleared when the touch ends, but the shape stays
     * selected.
     */
    private Movable movingShape;
    /**
     * The last page point of a move-mode touch, used to turn positions into movement steps.
     */
    private Point lastPoint;

    public SignView(Context context, int pageWidth, int pageHeight, int pageColor) {
        super(context);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.pageColor = pageColor;
    }

    void setToolFactory(ToolFactory toolFactory) {
        this.toolFactory = toolFactory;
        // Picking a tool always leaves move mode and drops the selection.
        setMoveMode(false);
    }

    /**
     * In move mode a touch selects the shape under it and drags it; otherwise a touch draws.
     */
    void setMoveMode(boolean moveMode) {
        this.moveMode = moveMode;
        if (!moveMode) {
            deselect();
        }
    }

    void setBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
        invalidate();
    }

    /**
     * The shape selected in move mode, null when none is.
     */
    Movable getSelected() {
        // Returns the first selected shape in list order; onMoveTouch deselects before it selects,
        // so touches select at most one shape at a time.
        for (DrawTool shape : shapes) {
            if (shape instanceof Movable && ((Movable) shape).isSelected()) {
                return (Movable) shape;
            }
        }
        return null;
    }

    /**
     * True only when a shape was selected, which is how DrawView knows Back did something.
     */
    boolean deselect() {
        Movable selected = getSelected();
        if (selected != null) {
            selected.setSelected(false);
            invalidate();
        }
        return selected != null;
    }

    boolean hasShapes() {
        return !shapes.isEmpty();
    }

    /**
     * Leaves the tool factory, the mode and the background image as they are.
     */
    void clear() {
        shapes.clear();
        currentShape = null;
        movingShape = null;
        invalidate();
    }

    private boolean hasPageSize() {
        return pageWidth > 0 && pageHeight > 0;
    }

    private float getPageScale() {
        // The width ratio serves both axes, because onMeasure keeps the aspect ratio: a page 1000
        // wide in a view 500 wide gives 0.5. Before layout, or without a page size, it is 1.
        return hasPageSize() && getWidth() > 0 ? (float) getWidth() / pageWidth : 1f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses normal measuring when there is no page size, no layout params yet, or an exact
        // pixel width was set.
        if (!hasPageSize() || getLayoutParams() == null || getLayoutParams().width > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Fits the page into the space given, keeping its aspect ratio.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? pageWidth : MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? pageHeight : MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 1000×500 page in a 400×400 space gives min(0.4, 0.8) = 0.4, so the view
        // measures 400×200.
        float scale = Math.min((float) maxWidth / pageWidth, (float) maxHeight / pageHeight);
        // At least 1 pixel each way, so a very small space never gives a view of size zero.
        setMeasuredDimension(Math.max(1, (int) (pageWidth * scale)), Math.max(1, (int) (pageHeight * scale)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore keep the scale from affecting anything drawn on the canvas afterwards.
        canvas.save();
        float scale = getPageScale();
        canvas.scale(scale, scale);
        // Without a page size the page is the view itself, drawn at scale 1.
        drawPage(canvas, hasPageSize() ? pageWidth : getWidth(), hasPageSize() ? pageHeight : getHeight());
        canvas.restore();
    }

    private void drawPage(Canvas canvas, int width, int height) {
        // The page colour fills first, then the image stretched over the whole page, then the
        // shapes on top.
        canvas.drawColor(pageColor);
        if (backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, null, new Rect(0, 0, width, height), null);
        }
        for (DrawTool shape : shapes) {
            if (shape.shouldDraw()) {
                shape.draw(canvas);
            }
        }
        // A shape still being drawn is not in the list yet, so it is drawn here; the contains
        // check stops a shape from being drawn twice.
        if (currentShape != null && !shapes.contains(currentShape)) {
            currentShape.draw(canvas);
        }
    }

    /**
     * The page as a bitmap of the page's size (the view's size when no page size was given),
     * without selection frames.
     */
    Bitmap getBitmap() {
        // Deselecting first keeps selection frames out of the bitmap.
        deselect();
        // Falls back to the view's size, at least 1 pixel, because createBitmap rejects a width or
        // height of zero.
        int width = hasPageSize() ? pageWidth : Math.max(1, getWidth());
        int height = hasPageSize() ? pageHeight : Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(bitmap), width, height);
        return bitmap;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view returns false, so the touch goes on to other views.
            return false;
        }
        float scale = getPageScale();
        // Dividing by the scale maps view pixels back to page pixels: at scale 0.5, a touch at
        // (100, 40) becomes (200, 80).
        Point point = new Point((int) (event.getX() / scale), (int) (event.getY() / scale));
        if (moveMode) {
            onMoveTouch(event.getActionMasked(), point);
        } else {
            onDrawTouch(event, point, scale);
        }
        // Every event redraws, whichever mode handled it, and returning true claims the whole
        // gesture.
        invalidate();
        return true;
    }

    private void onDrawTouch(MotionEvent event, Point point, float scale) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (toolFactory == null) {
                    return;
                }
                // A fresh tool for each touch, so each stroke keeps its own colour and width.
                currentShape = toolFactory.createTool();
                currentShape.start(point);
                // Calling progress once with no points right after start runs the tool's progress
                // logic even for a tap with no moves.
                currentShape.progress(Collections.emptyList());
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentShape == null) {
                    return;
                }
                // The points the system batched since the last move come first.
                List<Point> points = new ArrayList<>();
                // Past samples are scaled the same way as the current point and added oldest
                // first.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    points.add(new Point((int) (event.getHistoricalX(i) / scale), (int) (event.getHistoricalY(i) / scale)));
                }
                points.add(point);
                currentShape.progress(points);
                break;
            case MotionEvent.ACTION_UP:
                if (currentShape == null) {
                    return;
                }
                currentShape.stop();
                // A tool whose saveInHistory is false disappears when the finger lifts.
                if (currentShape.saveInHistory()) {
                    shapes.add(currentShape);
                }
                currentShape = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled shape never enters the list, and cancel also turns its shouldDraw
                // false.
                if (currentShape != null) {
                    currentShape.cancel();
                }
                currentShape = null;
                break;
        }
    }

    private void onMoveTouch(int action, Point point) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Every touch down clears the old selection, so touching empty space deselects.
                deselect();
                movingShape = null;
                // The shape drawn last is on top, so it is found first.
                for (int i = shapes.size() - 1; i >= 0; i--) {
                    DrawTool shape = shapes.get(i);
                    // Shapes that aren't movable, or whose shouldDraw is false, are passed over.
                    if (shape instanceof Movable && shape.shouldDraw() && ((Movable) shape).contains(point.x, point.y)) {
                        movingShape = (Movable) shape;
                        movingShape.setSelected(true);
                        break;
                    }
                }
                // Set even when nothing was hit, so later moves only update it.
                lastPoint = point;
                break;
            case MotionEvent.ACTION_MOVE:
                if (movingShape != null && lastPoint != null) {
                    // Moves by the step since the last event, not from where the touch began:
                    // going from (10,10) to (14,7) moves the shape by (4,-3).
                    movingShape.move(new Point(point.x - lastPoint.x, point.y - lastPoint.y));
                }
                lastPoint = point;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The shape stays selected after the lift so DrawView can restyle it; only a new
                // touch down or leaving move mode deselects it.
                movingShape = null;
                lastPoint = null;
                break;
        }
    }
}
