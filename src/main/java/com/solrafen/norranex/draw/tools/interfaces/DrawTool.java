/*
 * SignView drives this contract for each touch: on touch down it calls start and then progress
 * with an empty list, on each move progress with the batched points, and on lift stop; when a
 * gesture is aborted it calls cancel instead. draw and shouldDraw are asked on every redraw.
 */
package com.solrafen.norranex.draw.tools.interfaces;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.List;

/**
 * One shape drawn with a touch: start at the first point, progress with the points that follow,
 * stop when the finger lifts.
 */
public interface DrawTool {
    void start(Point point);

    void progress(List<Point> pointList);

    void stop();

    void draw(Canvas canvas);

    /**
     * False once the shape is cancelled or hidden.
     */
    boolean shouldDraw();

    void cancel();

    /**
     * Whether the shape stays on the page after its touch ends.
     */
    boolean saveInHistory();
}
