/*
 * SignView hit-tests a touch with contains in page coordinates, marks the shape it hits with
 * setSelected, and drags it by passing movement steps to move. DrawView restyles whichever shape
 * reports isSelected.
 */
package com.solrafen.norranex.draw.tools.interfaces;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * A shape that can be selected, moved and scaled after it is drawn.
 */
public interface Movable {
    /**
     * Moves the shape by offset; returns its whole offset from where it was drawn.
     */
    Point move(Point offset);

    /**
     * Multiplies the shape's size by scale; returns its whole scale.
     */
    float scale(float scale);

    boolean isSelected();

    void setSelected(boolean selected);

    boolean contains(float px, float py);

    RectF getSelectionRect();

    void setHidden(boolean hidden);

    boolean isHidden();
}
