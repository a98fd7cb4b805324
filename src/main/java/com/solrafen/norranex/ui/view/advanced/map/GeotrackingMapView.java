/*
 * Keeps a map of tracked items up to date on a timer and draws a route polyline for each tracking
 * session. On each refresh, createMarker records which marker belongs to which session id, then
 * doAfterMarkersCreation asks GetRouteInteractor for the routes of all current sessions. Each
 * result comes back on the main thread through RouteSubscriber and is stored in routes under its
 * marker id. The refresh loop is started on attach and stopped on detach, and pending route
 * queries are disposed on detach. The track button shows or hides all routes at once.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.TrackingSettings;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.utils.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class GeotrackingMapView extends AdvancedMapView {

    /**
     * Route polylines keyed by marker id, so a marker's route can be found and removed with it;
     * filled by addRoute and emptied by clearPolylines.
     */
    private Map<String, Polyline> routes = new HashMap<>();
    /**
     * Maps a session id taken from an item's raw values to the id of that item's marker; addRoute
     * uses it to turn a response's session id into the key for routes.
     */
    private HashMap<String, String> markers = new HashMap<>();
    /**
     * New polylines take this visibility, and updateRoutesOverlay flips it each time the track
     * button is clicked.
     */
    private boolean isShowRoutes = true;
    private long autoRefreshInterval;
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread, where the map and
     * view calls are made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a refresh chain is scheduled; startMapAutoUpdate checks it so that only
     * one chain is ever posted.
     */
    private Runnable dataUpdaterRunnable = null;
    private boolean isEnableRoutes;
    /**
     * Field initializers run after the superclass constructor returns, so this lookup sees the
     * views that constructor has already added.
     */
    private SystemButton trackButton = (SystemButton) findViewById(R.id.track);
    private GetRouteInteractor getRouteInteractor;

    public GeotrackingMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);

        TrackingSettings trackingSettings = advancedMapControl.getTrackingSettings();
        // Converted to milliseconds for Handler.postDelayed, so a rate of 30 becomes 30000.
        autoRefreshInterval = trackingSettings.getRefreshRate() * 1000L;
        isEnableRoutes = trackingSettings.isEnableRoutes();
        if (isEnableRoutes) {
            trackButton.setVisibility(VISIBLE);
            // The view handles the click itself, and onClick picks it out by the track id.
            trackButton.setOnClickListener(this);
        } else {
            trackButton.setVisibility(GONE);
        }
        trackButton.setText("Show routes");
        setDrawCurrentAccuracyCircle(true);
        // Route queries run on the IO scheduler and their results are delivered on the main
        // thread, where polylines may be added to the map.
        getRouteInteractor = new GetRouteInteractor(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    public static SView createView(Context context, AdvancedMapControl advancedMapControl, DatasourceItem parentDatasourceItem) {
        GeotrackingMapView mapView = new GeotrackingMapView(context, advancedMapControl);
        mapView.setParentDatasourceItem(parentDatasourceItem);
        return mapView;
    }

    /**
     * Called from RouteSubscriber.onNext on the main thread; nothing is drawn while the map is not
     * yet available.
     */
    protected void addRoute(String id, LatLng[] coords) {
        String markerId = markers.get(id);
        GoogleMap map = getGoogleMap();
        if (map != null) {
            int color = getRouteColor();
            PolylineOptions routePolylineOptions = new PolylineOptions()
                    .add(coords)
                    .width(7)
                    .color(color);
            Polyline polyline = map.addPolyline(routePolylineOptions);
            // New routes follow the current toggle, so a route that arrives while routes are
            // hidden stays hidden.
            polyline.setVisible(isShowRoutes);
            routes.put(markerId, polyline);
        }
    }

    private int getRouteColor() {
        boolean colorsEnabled = advancedMapControl.getTrackingSettings().isDifferentColors();
        return colorsEnabled ? ColorUtils.getNextColor() : ColorUtils.getDefaultColor();
    }

    private void setVisibleRoutes(boolean visible) {
        for (Polyline polyline : routes.values()) {
            polyline.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    protected void clearMap(GoogleMap map) {
        super.clearMap(map);
        // Once the base class has cleared the map, the polyline and session bookkeeping is dropped
        // too, so the next refresh starts from empty maps.
        clearPolylines();
        markers.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startMapAutoUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The refresh chain is stopped and pending route queries are disposed before detaching, so
        // no callback reaches a detached view.
        stopMapAutoUpdate();
        getRouteInteractor.unsubscribe();
        super.onDetachedFromWindow();
    }

    @Override
    protected Marker createMarker(DatasourceItem datasourceItem, LatLngBounds.Builder builder, GoogleMap googleMap) {
        Marker marker = super.createMarker(datasourceItem, builder, googleMap);
        if (marker != null && datasourceItem != null) {
            Map<String, String> rawValues = datasourceItem.getRawValues();
            // The session id links this marker to its route; HashMap accepts a null key, so an
            // item without one is stored under null.
            String sessionId = rawValues.get("sessionId");
            markers.put(sessionId, marker.getId());
        }
        return marker;
    }

    @Override
    protected void doAfterMarkersCreation() {
        super.doAfterMarkersCreation();
        if (isEnableRoutes) {
            // Routes are requested after every marker pass, so each refresh queries the routes of
            // all current items again.
            updateRoute();
        }
    }

    private void updateRoute() {
        // Iterables.transform returns a lazy view, so sessionId is read again each time the
        // request iterates the keys.
        Iterable<String> keys = Iterables.transform(data.values(), new Function<DatasourceItem, String>() {
            @Override
            public String apply(DatasourceItem datasourceItem) {
                Map<String, String> rawValues = datasourceItem.getRawValues();
                return rawValues.get("sessionId");
            }
        });
        // With no items, no query is made and existing routes are left untouched.
        if (Iterables.isEmpty(keys)) return;
        int dataSourceId = advancedMapControl.getDataSourceId();
        // The table name is found in two steps: this map's data source names a DynamoDB data
        // source in its geotracking settings, and that source holds the table name.
        int trackingSettingsId = NorranexApplication.getConfig().getDataSourceById(dataSourceId).getGeotrackingSettings().getDynamoDataSourceId();
        String tableName = NorranexApplication.getConfig().getDataSourceById(trackingSettingsId).getGeotrackingDynamoDbSettings().getTableName();
        RouteSubscriber subscriber = new RouteSubscriber(this);
        RouteRequest request = new RouteRequest(tableName, keys);
        getRouteInteractor.execute(request, subscriber);
    }

    private void clearPolylines() {
        for (Polyline polyline : routes.values()) {
            polyline.remove();
        }
        routes.clear();
    }

    @Override
    protected void removeMarker(Marker marker) {
        String markerId = marker.getId();
        // Routes are keyed by marker id, so removing a marker also removes its polyline from the
        // map.
        if (routes.get(markerId) != null) {
            routes.get(markerId).remove();
            routes.remove(markerId);
        }
        markers.remove(markerId);
        super.removeMarker(marker);
        Timber.i("deleted marker: " + markerId);
    }

    @Override
    protected void renderView() {
        super.renderView();
        if (trackButton != null) {
            if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
                trackButton.setVisibility(VISIBLE);
            } else {
                trackButton.setVisibility(GONE);
            }
        }
    }

    public void startMapAutoUpdate() {
        if (dataUpdaterRunnable == null) {
            dataUpdaterRunnable = new MapUpdaterRunnable(this);
            // The first refresh runs one full interval after attach, not at once.
            handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
        }
    }

    public void stopMapAutoUpdate() {
        handler.removeCallbacks(dataUpdaterRunnable);
        dataUpdaterRunnable = null;
    }

    private void doUpdate() {
        // A hidden view skips the refresh but still posts the next run, so updates resume as soon
        // as it is visible again.
        if (getVisibility() == VISIBLE) {
            updateLoc = true;
            refresh();
        }
        handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int id = v.getId();
        if (R.id.track == id) {
            updateRoutesOverlay();
        }
    }

    @Override
    protected void setCurrentMarker(Marker currentMarker) {
        super.setCurrentMarker(currentMarker);
        setRouteForCurrentMarkerBolder(currentMarker);
    }

    private void setRouteForCurrentMarkerBolder(Marker currentMarker) {
        if(currentMarker == null){
            return;
        }
        if (routes.size() > 0) {
            // Any route with z-index 100 is set back to 0, the current marker's route included.
            for (String route : routes.keySet()) {
                Polyline polyline = routes.get(route);
                if (polyline != null && polyline.getZIndex() == 100) {
                    polyline.setZIndex(0);
                }
            }
            String currentId = currentMarker.getId();
            Polyline polylineCurrent = currentId == null ? null : routes.get(currentId);
            if (polylineCurrent != null && polylineCurrent.getZIndex() == 100) {
                polylineCurrent.setZIndex(0);
            }
        }
    }

    private void updateRoutesOverlay() {
        // The button text names the action the next click will perform.
        if (!isShowRoutes) {
            trackButton.setText("Hide routes");
            setVisibleRoutes(true);
        } else {
            setVisibleRoutes(false);
            trackButton.setText("Show routes");
        }
        isShowRoutes = !isShowRoutes;
    }

    private static final class MapUpdaterRunnable implements Runnable {
        /**
         * A weak reference, so a run still waiting in the handler does not keep the view alive;
         * once the view is collected, run does nothing and the chain ends.
         */
        private final WeakReference<GeotrackingMapView> view;

        MapUpdaterRunnable(GeotrackingMapView view) {
            super();
            this.view = new WeakReference<>(view);
        }

        @Override
        public void run() {
            GeotrackingMapView view = this.view.get();
            if (view != null) {
                view.doUpdate();
            }
        }
    }

    /**
     * Delivers route results on the main thread and holds the view weakly, so a query still in
     * flight does not keep it alive.
     */
    private static final class RouteSubscriber extends DisposableSubscriber<RouteResponse> {
        private WeakReference<GeotrackingMapView> mapViewWeakReference;

        RouteSubscriber(GeotrackingMapView view) {
            this.mapViewWeakReference = new WeakReference<GeotrackingMapView>(view);
        }

        @Override
        public void onComplete() {
            GeotrackingMapView view = this.mapViewWeakReference.get();
            if (view != null) {
                // Both completion and error hide the overlay, so it does not stay visible after a
                // failed query.
                view.setVisibilityOverlay(GONE);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            GeotrackingMapView view = this.mapViewWeakReference.get();
            if (view != null) {
                view.setVisibilityOverlay(GONE);
            }
        }

        @Override
        public void onNext(RouteResponse response) {
            GeotrackingMapView view = this.mapViewWeakReference.get();
            if (view != null) {
                view.addRoute(response.getSessionId(), response.getRoute());
            }
        }
    }

}
