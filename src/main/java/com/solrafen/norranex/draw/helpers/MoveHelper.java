/*
 * Holds the transform state of a movable shape: an offset built up from every move, and a scale
 * multiplied by every scale call. It also holds the selected and hidden flags. Nothing here
 * applies the transform; callers read the offset and scale when they draw.
 */
package com.solrafen.norranex.draw.helpers;

import android.graphics.Point;

/**
 * Keeps a shape's move offset, scale, and its selected and hidden flags.
 */
public class MoveHelper {

    /**
     * Starts at zero; it is final, so move changes it in place.
     */
    private final Point offset = new Point(0, 0);
    private float scale = 1f;
    private boolean selected;
    private boolean hidden;

    /**
     * Adds offset to the offset so far.
     */
    public void move(Point offset) {
        this.offset.offset(offset.x, offset.y);
    }

    public Point getOffset() {
        // Returns a copy, so callers can't alter the stored offset.
        return new Point(offset);
    }

    public float getOffsetX() {
        return offset.x;
    }

    public float getOffsetY() {
        return offset.y;
    }

    public boolean hasOffset() {
        return offset.x != 0 || offset.y != 0;
    }

    /**
     * Multiplies the scale so far by scale.
     */
    public void scale(float scale) {
        // Factors compound: scaling by 2 and then 0.5 returns to 1, while a factor of 0 leaves
        // every later result at 0.
        this.scale *= scale;
    }

    public float getScale() {
        return scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
