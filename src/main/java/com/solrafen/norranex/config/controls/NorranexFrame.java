/*
 * A rectangle that is fixed once built: the public constructor sets all four values and, with no
 * setters, they are only read afterwards.
 */
package com.solrafen.norranex.config.controls;

/**
 * Position and size of a control on its page, in config units. A width or height of -1 means no
 * fixed size.
 */
public class NorranexFrame {
    private double top;
    private double left;
    private double width;
    private double height;

    /** For NorranexObjectMapper, which reads a queued submit's form back field by field. */
    private NorranexFrame() {
    }

    /**
     * No range checks, so any double, including negatives other than -1, is stored as given.
     */
    public NorranexFrame(double top, double left, double width, double height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
