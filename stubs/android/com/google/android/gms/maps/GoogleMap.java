// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps), which draws only with Play services
// on a device: the map of a MapView. It keeps the markers, circles and lines added, the camera and the map type,\n// draws them plainly into its view, and answers a tap on its view: on a marker the marker click listener (by default\n// the marker's info window is shown and the camera centred on it), on a shown info window the info window click\n// listener, elsewhere the map click listener; a long press the long click listener.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Marker> markers = new LinkedHashMap<>();
    private final List<Circle> circles = new ArrayList<>();
    private final Map<String, Polyline> polylines = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextId;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private final Runnable changed;

    /** The map of the view; changed runs after each change of what the map shows. */
    GoogleMap(View view, Runnable changed) {
        this.view = view;
        this.changed = changed;
    }

    public Marker addMarker(MarkerOptions options) {
        final String id = "m" + nextId++;
        Marker marker = new Marker(id, options, changed, () -> {
            markers.remove(id);
            changed.run();
        });
        markers.put(id, marker);
        changed.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        final Circle[] circle = new Circle[1];
        circle[0] = new Circle(options, changed, () -> {
            circles.remove(circle[0]);
            changed.run();
        });
        circles.add(circle[0]);
        changed.run();
        return circle[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final String id = "pl" + nextId++;
        Polyline polyline = new Polyline(id, options, changed, () -> {
            polylines.remove(id);
            changed.run();
        });
        polylines.put(id, polyline);
        changed.run();
        return polyline;
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        changed.run();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.target(this);
        changed.run();
    }

    /** Moves at once; the callback hears the end on the main thread. */
    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // The camera jumps to the target at once and onFinish is only posted to run later, so
        // getCameraPosition already gives the end position; the Maps SDK animates over time and
        // can call onCancel, which is never called here.
        moveCamera(update);
        if (callback != null) {
            handler.post(callback::onFinish);
        }
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored; the move is as instant as in the two-argument form.
        animateCamera(update, callback);
    }

    /**
     * Does nothing, since moves finish at once; in the Maps SDK this stops a running animation and
     * its callback hears onCancel.
     */
    public void stopAnimation() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
        changed.run();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept: no location dot or button is drawn and no permission is checked,
        // while the Maps SDK throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Draws the map view into a bitmap and hands it on, on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width()), Math.max(1, height()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        // The Maps SDK's GoogleMap has no such method; the list is a new copy, so changing it
        // leaves the map as it is.
        return new ArrayList<>(markers.values());
    }

    /** The lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return polylines();
    }

    List<Circle> circles() {
        return circles;
    }

    List<Polyline> polylines() {
        return new ArrayList<>(polylines.values());
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The marker whose image is nearest the screen point, within a finger's reach of it; or null. */
    Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        float reach = 24 * density();
        Marker found = null;
        double best = Double.MAX_VALUE;
        for (Marker marker : markers.values()) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            // The marker's image stands on its point.
            float centerY = p.y - reach * (marker.getAnchorV() - 0.5f) * 2;
            double distance = Math.hypot(x - p.x, y - centerY);
            if (Math.abs(x - p.x) <= reach && Math.abs(y - centerY) <= reach && distance < best) {
                found = marker;
                best = distance;
            }
        }
        return found;
    }

    Marker shownInfoWindow() {
        for (Marker marker : markers.values()) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        Marker shown = shownInfoWindow();
        if (shown != null) {
            shown.hideInfoWindow();
        }
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void onInfoWindowTap(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void onLongPress(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
