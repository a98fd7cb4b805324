/*
 * DrawView gives new shapes, and the selected shape, its current line width through this
 * interface.
 */
package com.solrafen.norranex.draw.tools.interfaces;

/**
 * A shape drawn with a line width that can be changed.
 */
public interface StrokeWidth {
    void setStrokeWidth(float width);

    float getStrokeWidth();
}
