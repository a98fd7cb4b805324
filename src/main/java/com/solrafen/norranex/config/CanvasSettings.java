/*
 * Holds the width and height of the design canvas. Gson sets the fields by reflection, so a key
 * missing from the JSON leaves its value at 0.0.
 */
package com.solrafen.norranex.config;

/**
 * Size of the design canvas the config's frames are laid out on; read by Gson from
 * "canvasSettings" and, for PDF pages, from a page's "pdfCanvas".
 */
public class CanvasSettings {

    private double width;
    private double height;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
