/*
 * Hosts a Google map view with a tappable popup card that follows the selected marker. The map
 * view's lifecycle is driven from window attach and detach; the map itself arrives later in
 * onMapReady and stays null until then and after detach. A marker tap fills the popup from the
 * form value that AdvancedMapView returns for the marker id, pans the camera to make room for it,
 * and starts a main-thread loop that moves the popup to the marker's screen point about every 16
 * ms. A map tap, a popup tap or a detach hides the popup and ends that loop by clearing the shared
 * handler.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.values.SFormValue;

/**
 * Both setAdvancedMapView and setMarkerHeight must be called before the first marker tap:
 * onMarkerClick reads advancedMapView without a null check, and markerHeight defaults to 0.
 */
public class SMapViewContainer extends FrameLayout implements View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    public interface OnMapContainerListener {
        void onMarkerClick(Marker marker);

        void onClickAnnotationView(Marker marker);

        void mapCreated(GoogleMap map);
    }

    private final SMapView mapView;
    private final AnnotationView annotationView;

    private GoogleMap map = null;
    private boolean mapDestroyed = false;
    private Handler handler;
    private Runnable positionUpdaterRunnable;
    private Marker marker;
    private int popupXOffset;
    private int popupYOffset;
    private int markerHeight;

    private OnMapContainerListener mapContainerListener;
    private AdvancedMapView advancedMapView;

    /**
     * The popup view is added after the inflated map layout, so it is drawn above the map; it is
     * created hidden only once the first hide or failed marker tap sets it to GONE.
     */
    public SMapViewContainer(Context context, AnnotationViewFactory annotationViewFactory) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.map_container_layout, this, true);
        mapView = (SMapView) findViewById(R.id.custom_map_view);

        annotationView = annotationViewFactory.create(LayoutInflater.from(getContext()).inflate(R.layout.map_cell, this, false));
        View annotationViewRoot = annotationView.getView();
        addView(annotationViewRoot);
        annotationViewRoot.setOnClickListener(this);
        initializeMapView();
        handler = new Handler(Looper.getMainLooper());
    }

    public void initializeMapView() {
        // MapView needs onCreate before getMapAsync; no saved state is restored.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow destroys the MapView, so a view re-attached afterwards must create
        // it again and wait for a new onMapReady.
        if (mapDestroyed) {
            mapDestroyed = false;
            initializeMapView();
        }
        mapView.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop is stopped before the map is released, so a late tick finds a null handler and
        // exits instead of using a destroyed map.
        stop();
        mapView.onPause();
        mapView.onDestroy();
        mapDestroyed = true;
        map = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(getContext());
        map = googleMap;
        UiSettings settings = map.getUiSettings();
        // Rotation is disabled, so screen y stays aligned with latitude, which the popup placement
        // assumes.
        settings.setRotateGesturesEnabled(false);
        settings.setZoomControlsEnabled(true);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        if (mapContainerListener != null) {
            mapContainerListener.mapCreated(googleMap);
        }
    }

    @Override
    public void onClick(View v) {
        hideAnnotationView();
        if (mapContainerListener != null && marker != null) {
            mapContainerListener.onClickAnnotationView(marker);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideAnnotationView();
        if (mapContainerListener != null) {
            // A null marker tells the listener that the selection was cleared.
            mapContainerListener.onMarkerClick(null);
        }
    }

    public void hideAnnotationView() {
        if (annotationView != null) {
            annotationView.getView().setVisibility(View.GONE);
        }
        stop();
    }

    private void start() {
        // A new handler is needed because stop() sets the field to null; the runnable reads this
        // field on each tick to decide whether to keep going.
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
    }

    private void stop() {
        if (handler != null) {
            // A null token removes every pending callback on this handler, which ends the
            // repeating update.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public GoogleMap getGoogleMap() {
        return map;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // The marker is stored before the checks so the position loop and onClick use it even when
        // no popup is shown.
        this.marker = marker;

        SFormValue formValue = advancedMapView.getAnnotationFormValue(marker.getId());
        final View annotationView = this.annotationView.getView();
        // Returning false lets the map apply its default marker behaviour when there is no map or
        // no form value for this marker.
        if (map == null || formValue == null) {
            annotationView.setVisibility(View.GONE);
            return false;
        }
        // Orientation depends on the hemisphere of the marker
        int orientation = marker.getPosition().latitude >= 0.0 ? 1 : 2;
        this.annotationView.setOrientation(orientation);
        this.annotationView.setValues(formValue);

        annotationView.setVisibility(View.VISIBLE);
        start();
        // measure(0, 0) passes UNSPECIFIED with size 0, so the popup reports its natural size,
        // which the offsets below rely on.
        annotationView.measure(0, 0);
        LatLng position = this.marker.getPosition();
        Projection projection = map.getProjection();
        Point coord = projection.toScreenLocation(position);

        // Worked example: a 300 x 200 px popup gives popupXOffset 150 and popupYOffset 200; for a
        // northern marker at screen (540, 800) the camera target becomes the point under (540,
        // 900).
        popupXOffset = annotationView.getMeasuredWidth() / 2;
        popupYOffset = annotationView.getMeasuredHeight();
        // Shift the camera center so the popup fits on screen
        if (isPopupDown(position)) {
            coord.y += popupYOffset / 2;
        } else {
            coord.y -= popupYOffset / 2;
        }
        LatLng latLngCenter = projection.fromScreenLocation(coord);
        map.animateCamera(CameraUpdateFactory.newLatLng(latLngCenter), 500, null);
        if (mapContainerListener != null) {
            mapContainerListener.onMarkerClick(marker);
        }
        // Returning true consumes the tap, so the map's default marker handling is skipped.
        return true;
    }

    private boolean isPopupDown(LatLng position) {
        // Must agree with the orientation chosen in onMarkerClick: latitude 0.0 counts as north in
        // both places.
        return position.latitude >= 0.0;
    }

    private class PositionUpdaterRunnable implements Runnable {
        /**
         * Starting at Integer.MIN_VALUE ensures the first tick always positions the popup.
         */
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            if (handler == null) {
                return;
            }
            // The next tick is posted before the early returns, so the loop keeps running while
            // the marker, its position or the map is briefly unavailable.
            handler.postDelayed(this, 16);
            if (marker == null || annotationView == null) {
                return;
            }
            final LatLng position = marker.getPosition();
            if (position == null) {
                return;
            }
            if (annotationView.getView().getVisibility() == View.VISIBLE) {
                if (map == null) {
                    return;
                }
                Projection projection = map.getProjection();
                Point coord = projection.toScreenLocation(position);

                // Layout params are rewritten only when the marker's screen point moved, which
                // avoids a layout pass on each frame.
                if (lastXPosition != coord.x || lastYPosition != coord.y) {
                    View view = annotationView.getView();
                    LayoutParams params = (LayoutParams) view.getLayoutParams();
                    // Centers the popup horizontally on the marker, for example x 540 minus offset
                    // 150 gives left margin 390.
                    params.leftMargin = coord.x - popupXOffset;
                    if (isPopupDown(position)) {
                        params.topMargin = coord.y;
                    } else {
                        // Places the popup's bottom edge markerHeight pixels above the marker
                        // point, so it clears the marker icon.
                        params.topMargin = coord.y - popupYOffset - markerHeight;
                    }
                    view.setLayoutParams(params);
                    lastXPosition = coord.x;
                    lastYPosition = coord.y;
                }
            }
        }
    }

    public void setAdvancedMapView(AdvancedMapView advancedMapView) {
        this.advancedMapView = advancedMapView;
    }

    public void setMarkerHeight(int markerHeight) {
        this.markerHeight = markerHeight;
    }

    public void setMapContainerListener(OnMapContainerListener mapContainerListener) {
        this.mapContainerListener = mapContainerListener;
    }
}
