/*
 * Extends LineTool so the line path also carries an arrowhead at its end. progress works out the
 * head's rotation from the first and last points. drawToCurrentPath adds the rotated head into
 * currentPath each time the line is redrawn. init must run before any drawing, since it builds
 * arrowPath.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;

import java.util.List;

/**
 * Line tool that adds an arrowhead at the end point of the line.
 */
public class ArrowTool extends LineTool implements DrawTool {
    protected Path arrowPath;
    private float angle;

    /**
     * Runs the LineTool setup first, then builds the head path; calling it again replaces the
     * head.
     */
    public void init() {
        super.init();
        arrowPath = new Path();
        // The arrowhead is a V with its tip at the origin, so the rotate-then-translate in
        // drawArrow places the tip on lastPoint.
        arrowPath.moveTo(-50, 50);
        arrowPath.lineTo(0, 0);
        arrowPath.lineTo(50, 50);
    }

    @Override
    void drawToCurrentPath(Path p, Canvas canvas) {
        super.drawToCurrentPath(p, canvas);
        // The head goes into currentPath before LineTool applies its scale and offset, so it moves
        // and scales with the line.
        drawArrow(angle);
    }

    @Override
    public void progress(List<Point> pointList) {
        super.progress(pointList);
        // Maps the counter-clockwise angle from angleOf into a clockwise Matrix rotation. The V
        // opens downward, so an extra quarter turn points it along the line. For a line pointing
        // right, angleOf is 0 and the rotation is 450, which equals 90: the tip points right.
        // Assumes firstPoint and lastPoint are set.
        angle = 180 - angleOf(firstPoint, lastPoint) + 270;
    }

    /**
     * Adds no head while there is no last point, so a touch with no position yet leaves the path
     * as it is.
     */
    public void drawArrow(float angle) {
        if (lastPoint == null) {
            return;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        matrix.postTranslate(lastPoint.x, lastPoint.y);
        // Adds the head to the line path rather than drawing it directly, so selection bounds
        // include it.
        currentPath.addPath(arrowPath, matrix);
    }

    /**
     * Returns the direction from p1 to p2 in degrees, 0 to 360. Screen y grows downward, so y is
     * negated to make angles counter-clockwise: straight up gives 90.
     */
    public static float angleOf(Point p1, Point p2) {
        // Example: p1 (0,0) and p2 (10,10) give direction (10,10); atan2(-10, 10) is -45 degrees,
        // which becomes 315, meaning down and to the right on screen.
        final Point direction =
                new Point(p2.x - p1.x, p2.y - p1.y);
        // Identical points give a direction of (0,0) and an angle of 0, so an arrow with no length
        // points right.
        final double theta = Math.atan2(-direction.y, direction.x);
        double angle = Math.toDegrees(theta);
        // atan2 returns values above -180 and up to 180; adding 360 to negative values maps the
        // result to at least 0 and below 360.
        if (angle < 0) {
            angle += 360;
        }
        return (float) angle;
    }
}
