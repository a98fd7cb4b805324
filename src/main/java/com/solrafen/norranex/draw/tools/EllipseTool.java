/*
 * Oval drawing tool whose drag gesture defines a bounding box. start records one corner, progress
 * keeps replacing the opposite corner with the latest point, and draw rebuilds the oval path on
 * each frame. Moving, scaling, selection and hiding state live in a MoveHelper, whose scale and
 * offset are applied to the path at draw time, and the selection box comes from that transformed
 * path. Color and stroke width are held by the single Paint.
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

public class EllipseTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {
    /**
     * Together with lastPoint, these are the corners of the oval's bounding box; draw paints
     * nothing until both are set.
     */
    private Point firstPoint;
    private Point lastPoint;
    private MoveHelper moveHelper;
    private SelectionDrawer selectionDrawer;
    private Paint paint;
    /**
     * Rebuilt and transformed on every draw and also read by getSelectionRect, so the selection
     * box reflects the scale and offset of the most recent draw.
     */
    private Path currentPath;


    public EllipseTool() {
        init();
    }

    public void start(Point point) {
        firstPoint = point;
    }

    private void init() {
        moveHelper = new MoveHelper();
        selectionDrawer = new SelectionDrawer();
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
     * Only the last point of a batch matters because the oval depends on two corners alone. An
     * empty batch before any point has arrived reuses firstPoint, so draw still has two corners.
     */
    public void progress(List<Point> pointList) {
        if (pointList.size() > 0) {
            lastPoint = pointList.get(pointList.size() - 1);
        } else if (lastPoint == null) {
            lastPoint = firstPoint;
        }
    }

    public void draw(Canvas canvas) {
        if (firstPoint == null || lastPoint == null) {
            return;
        }

        // The selection box is drawn before the path is rebuilt, so it uses the path left by the
        // previous draw.
        if (isSelected()) {
            drawSelected(canvas);
        }

        currentPath.reset();
        currentPath.addOval(new RectF(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y), Path.Direction.CCW);
        Matrix matrix = new Matrix();
        RectF rectF = new RectF();
        currentPath.computeBounds(rectF, true);
        // Scales about the centre of the path's bounds so the oval grows in place, then adds the
        // offset. With scale 2 and bounds 0..100, the centre stays at 50 and the edges go to
        // -50..150; an offset of (10, 0) then gives -40..160.
        matrix.setScale(moveHelper.getScale(), moveHelper.getScale(), rectF.centerX(), rectF.centerY());
        matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        currentPath.transform(matrix);
        canvas.drawPath(currentPath, paint);
    }

    @Override
    public boolean shouldDraw() {
        // Hiding through MoveHelper suppresses drawing on top of the base tool's own condition.
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    public void stop() {
        // do nothing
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
    public Point move(Point offset) {
        // Returns MoveHelper's offset after this move; draw adds that offset to the path.
        moveHelper.move(offset);
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float scale) {
        moveHelper.scale(scale);
        return moveHelper.getScale();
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
        // The hit test uses the padded bounding box rather than the oval outline, so points in the
        // box corners outside the curve also count.
        return getSelectionRect().contains(px, py);
    }

    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        // Pads the path bounds by one stroke width on each side, so bounds 0..100 with width 10
        // become -10..110 and the stroke's thickness stays inside the box.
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

    @Override
    public boolean saveInHistory() {
        return true;
    }
}
