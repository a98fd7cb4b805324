/*
 * Straight-line drawing tool built from two points. start sets the first point, progress keeps
 * moving the second point to the latest one, and draw rebuilds a one-segment path, applies the
 * MoveHelper's scale and offset, and paints it. The points, path and MoveHelper are public or
 * package-visible. drawToCurrentPath is an empty hook that runs after the segment is added and
 * before the transform, so a subclass can append to the path and have its additions moved and
 * scaled with the line. Selection and hit testing use the padded bounds of the transformed path.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.solrafen.norranex.draw.ViewUtils;
import com.solrafen.norranex.draw.helpers.MoveHelper;
import com.solrafen.norranex.draw.helpers.SelectionDrawer;
import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.Movable;
import com.solrafen.norranex.draw.tools.interfaces.StrokeWidth;

import java.util.List;

public class LineTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {
    /**
     * These fields are public and package-visible so subclasses such as ArrowTool can use the points
     * and path.
     */
    public Point firstPoint;
    public Point lastPoint;
    /**
     * Package-visible so same-package subclasses can read its scale, offset and selection state.
     */
    MoveHelper moveHelper;
    private SelectionDrawer selectionDrawer;
    private Paint paint;
    public Path currentPath;

    public LineTool() {
        init();
    }

    public void start(Point point) {
        firstPoint = point;
    }

    /**
     * Called by the constructor. Calling it again replaces the paint, MoveHelper and path, which
     * resets color, width, offset, scale and selection.
     */
    public void init() {
        selectionDrawer = new SelectionDrawer();
        moveHelper = new MoveHelper();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);

        currentPath = new Path();
    }

    /**
     * An empty batch before any point has arrived copies firstPoint, so the line is a single point
     * rather than missing.
     */
    public void progress(List<Point> pointList) {
        if (pointList.size() > 0) {
            lastPoint = pointList.get(pointList.size() - 1);
        } else if (lastPoint == null) {
            lastPoint = firstPoint;
        }
    }

    public void draw(Canvas canvas) {
        // Drawn before the path is reset, so the box reflects the previous frame's path.
        if (isSelected()) {
            drawSelected(canvas);
        }

        currentPath.reset();

        // Without both points the path stays empty, yet the hook below still runs and the empty
        // path is passed to drawPath.
        if (firstPoint != null && lastPoint != null) {
            currentPath.moveTo(firstPoint.x, firstPoint.y);
            currentPath.lineTo(lastPoint.x, lastPoint.y);
        }

        // Runs before the bounds are measured and the transform is applied, so anything a subclass
        // adds shares the scale pivot and offset with the line.
        drawToCurrentPath(currentPath, canvas);

        Matrix matrix = new Matrix();
        RectF rectF = new RectF();
        currentPath.computeBounds(rectF, true);
        // Scales about the centre of the combined bounds; a segment from (0,0) to (100,0) at scale
        // 2 spans -50..150 on x.
        matrix.setScale( moveHelper.getScale(), moveHelper.getScale(), rectF.centerX(), rectF.centerY());
        // Translation is applied only when MoveHelper reports an offset.
        if (moveHelper.hasOffset()) {
            matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        }
        currentPath.transform(matrix);
        canvas.drawPath(currentPath, paint);
    }

    /**
     * Empty by default; an override adds geometry to p, which is currentPath.
     */
    void drawToCurrentPath(Path p, Canvas canvas) {
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    public void stop() {

    }

    @Override
    public Point move(Point offset) {
        moveHelper.move(offset);
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float scale) {
        moveHelper.scale(scale);
        return moveHelper.getScale();
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public boolean isSelected() {
        return moveHelper.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        moveHelper.setSelected(selected);
    }

    @Override
    public boolean contains(float px, float py) {
        // A null selection box counts as a miss instead of throwing.
        RectF selectionRect = getSelectionRect();
        return selectionRect != null && selectionRect.contains(px, py);
    }

    @Override
    public RectF getSelectionRect() {
        // Pads the path bounds by one stroke width on each side so the stroke's thickness counts
        // as inside; a horizontal line still gets a box of twice the width in height.
        RectF ret = ViewUtils.getPathRect(currentPath);
        ret.inset(-getStrokeWidth(), -getStrokeWidth());
        return ret;
    }

    @Override
    public void setHidden(boolean hidden) {
        moveHelper.setHidden(hidden);
    }

    @Override
    public boolean isHidden() {
        return moveHelper.isHidden();
    }

    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public boolean saveInHistory() {
        return true;
    }

}
