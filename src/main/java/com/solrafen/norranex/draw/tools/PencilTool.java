/*
 * Freehand drawing tool. start begins a path at the touch point, progress appends a line segment
 * for each point it receives, and draw paints a transformed copy. The recorded points stay in
 * currentPath, while draw writes a scaled and offset copy into drawPath, so move and scale never
 * alter the recorded stroke. MoveHelper holds selection, hiding, offset and scale, and the
 * selection box is computed from drawPath, so it matches what was last drawn.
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

public class PencilTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {
    private Paint paint;
    /**
     * Created at declaration, so it already exists when the constructor calls init.
     */
    private MoveHelper moveHelper = new MoveHelper();
    private SelectionDrawer selectionDrawer = new SelectionDrawer();
    /**
     * The transformed copy, rebuilt on every draw. getSelectionRect reads it, so the box reflects
     * the last draw and is empty before the first one.
     */
    private Path drawPath;
    /**
     * The untransformed stroke, which keeps every point across progress calls.
     */
    private Path currentPath;

    public PencilTool() {
        init();
    }

    /**
     * A later call adds a new subpath to the same path rather than clearing it. A touch at (50,50)
     * gets a short segment to (51,51).
     */
    public void start(Point point) {
        float px = point.x;
        float py = point.y;
        currentPath.moveTo(px, py);
        // move so there is something to draw
        currentPath.lineTo(px + 1, py + 1);
    }

    private void init() {
        drawPath = new Path();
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
     * Appends each point in order as a straight segment; an empty list leaves the path unchanged.
     */
    public void progress(List<Point> pointList) {
        for (Point point : pointList) {
            float x = point.x;
            float y = point.y;
            currentPath.lineTo(x, y);
        }
    }

    public void draw(Canvas canvas) {
        if (isSelected()) {
            drawSelected(canvas);
        }
        drawPath.reset();
        Matrix matrix = new Matrix();
        RectF rectF = new RectF();
        currentPath.computeBounds(rectF, true);
        float scale = moveHelper.getScale();
        // The pivot is the centre of the raw stroke's bounds, so scaling keeps the stroke centred
        // before the offset is added.
        matrix.setScale(scale, scale, rectF.centerX(), rectF.centerY());
        matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        // The two-argument transform writes into drawPath and leaves currentPath untouched, so
        // scale and offset are applied fresh each frame rather than compounding across draws.
        currentPath.transform(matrix, drawPath);

        canvas.drawPath(drawPath, paint);
    }

    @Override
    public boolean shouldDraw() {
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
        // Hits are tested against the padded box around drawPath, not the stroke itself.
        return getSelectionRect().contains(px, py);
    }

    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        // Pads the drawn path's bounds by one stroke width on each side, so bounds 0..100 with
        // width 10 become -10..110.
        RectF ret = ViewUtils.getPathRect(drawPath);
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
    public void cancel() {
        // Only delegates to BaseTool; currentPath and drawPath are not cleared here.
        super.cancel();
    }
}
