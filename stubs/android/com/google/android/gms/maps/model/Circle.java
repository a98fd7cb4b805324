// Stand-in for Google Maps' Circle (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: a circle on the map, kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable changed;
    private final Runnable removed;
    private LatLng center;
    private double radius;
    /**
     * Colours are fixed at creation and stroke width isn't kept; the public Circle has
     * setFillColor, setStrokeColor and getStrokeWidth.
     */
    private final int fillColor;
    private final int strokeColor;
    private boolean visible = true;

    public Circle(CircleOptions options, Runnable changed, Runnable removed) {
        this.changed = changed;
        this.removed = removed;
        center = options.getCenter();
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        changed.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void remove() {
        removed.run();
    }
}
