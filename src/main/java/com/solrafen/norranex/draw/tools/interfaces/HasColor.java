/*
 * DrawView gives new shapes, and the selected shape, the brush colour through this interface.
 */
package com.solrafen.norranex.draw.tools.interfaces;

/**
 * A shape drawn in a colour that can be changed.
 */
public interface HasColor {
    void setColor(int color);

    int getColor();
}
