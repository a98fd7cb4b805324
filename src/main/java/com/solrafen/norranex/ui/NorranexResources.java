/*
 * Holds the current scale factor and orientation for one screen. The constructor computes both
 * from the resources, and updateConfiguration recomputes them after a configuration change.
 * getFontSize and getNorranexFrame multiply design values by that scale, so they return the new
 * sizes only once updateConfiguration has run.
 */
package com.solrafen.norranex.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.solrafen.norranex.config.CanvasSettings;
import com.solrafen.norranex.config.controls.NorranexFrame;

/**
 * Scales the config's design units to screen pixels. The design canvas is as wide as the screen,
 * so the scale is the screen width over the canvas width; with no canvas a design unit is a dp.
 */
public class NorranexResources {

    private final CanvasSettings canvasSettings;
    private final Resources resources;
    private double scale;
    private int orientation;
    /**
     * Stays false until the first updateConfiguration, and afterwards reflects only the most
     * recent change.
     */
    private boolean orientationChanged = false;

    public NorranexResources(CanvasSettings canvasSettings, Resources resources) {
        this.canvasSettings = canvasSettings;
        this.resources = resources;
        this.orientation = resources.getConfiguration().orientation;
        this.scale = computeScale(resources.getDisplayMetrics());
    }

    /**
     * Called with the new configuration; remembers whether the orientation changed and takes the
     * new screen width into the scale.
     */
    public void updateConfiguration(Configuration newConfig, DisplayMetrics displayMetrics) {
        // Compared before orientation is overwritten. A later call with the same orientation
        // resets the flag to false.
        orientationChanged = newConfig.orientation != orientation;
        orientation = newConfig.orientation;
        scale = computeScale(displayMetrics);
    }

    private double computeScale(DisplayMetrics displayMetrics) {
        if (canvasSettings == null || canvasSettings.getWidth() <= 0) {
            // With no canvas, or a canvas width of zero or less, one design unit is one dp. A
            // density of 2.0 gives 2 pixels per unit.
            return displayMetrics.density;
        }
        // For example, a screen 1080 pixels wide over a canvas 360 units wide gives a scale of 3.
        return displayMetrics.widthPixels / canvasSettings.getWidth();
    }

    public Resources getResources() {
        return resources;
    }

    public double getScale() {
        return scale;
    }

    public boolean isOrientationChanged() {
        return orientationChanged;
    }

    /**
     * A font size of the config in pixels.
     */
    public float getFontSize(float fontSize) {
        return (float) (fontSize * scale);
    }

    /**
     * The frame in pixels; a width or height below zero (no fixed size) is kept as it is.
     */
    public NorranexFrame getNorranexFrame(NorranexFrame frame) {
        // A negative width or height passes through unscaled, so its marker survives. With a scale
        // of 3, a width of 100 becomes 300 while -1 stays -1.
        double width = frame.getWidth() < 0 ? frame.getWidth() : frame.getWidth() * scale;
        double height = frame.getHeight() < 0 ? frame.getHeight() : frame.getHeight() * scale;
        // Top and left are always scaled, and the new frame takes its values in the order top,
        // left, width, height.
        return new NorranexFrame(frame.getTop() * scale, frame.getLeft() * scale, width, height);
    }
}
