// Stand-in for Google Maps' Polyline (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: a line through points on the map, kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final Runnable changed;
    private final Runnable removed;
    private List<LatLng> points;
    /**
     * Colour and width are fixed at creation; the public Polyline also has setColor and setWidth.
     */
    private final int color;
    private final float width;
    private float zIndex;
    private boolean visible;

    public Polyline(String id, PolylineOptions options, Runnable changed, Runnable removed) {
        this.id = id;
        this.changed = changed;
        this.removed = removed;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed.run();
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public void remove() {
        removed.run();
    }
}
