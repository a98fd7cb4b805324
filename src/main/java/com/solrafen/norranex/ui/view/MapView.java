/*
 * Hosts a Google `MapFragment` inside a `RelativeLayout` and draws markers on it from a `MapData`
 * source. The constructor inflates the layout and adds the fragment to the layout's map container.
 * Once attached to a window, the view runs a location check, then calls `updateMap`. `updateMap`
 * refreshes `currentLoc` and asks the fragment for its map, which calls `onMapReady`. `onMapReady`
 * clears the map, draws every marker from `mapData` plus a current-location marker, and animates
 * the camera to fit them all. Subclasses supply data through `setMapData`, which also triggers
 * this redraw.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.ui.listeners.MapViewChangeListener;
import com.solrafen.norranex.utils.Utils;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class MapView extends RelativeLayout implements OnMapReadyCallback, GoogleMapListener {
    protected static final String TAG = MapView.class.getName();

    /**
     * Set on each `onMapReady` call and stays null until the first one.
     */
    private GoogleMap googleMap = null;

    /**
     * Replaced on each `updateMap` call and may be null; `onMapReady` then falls back to fixed
     * coordinates.
     */
    protected Location currentLoc;
    /**
     * Read and written by the subclasses' control-id accessors.
     */
    protected String controlId;
    private MapData mapData;

    private MapFragment mapFragment;

    public MapView(Context context) {
        super(context);
        // The context must be an `Activity`, otherwise this cast throws.
        final Activity activity = (Activity) getContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.google_maps, this, true);
        mapFragment = MapFragment.newInstance();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The layout inflated above must contain `R.id.map_container` for the fragment to be
        // placed. The commit is asynchronous.
        fragmentTransaction.add(R.id.map_container, mapFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The context must also be an `RxPermissionDispatcherActivity`. Both outcomes of the check
        // call `updateMap`, so the map is drawn even when the location check fails.
        NorranexApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
                .checkLocation((RxPermissionDispatcherActivity) getContext())
                .subscribe(new DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        updateMap();
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateMap();
                    }
                });
    }

    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int type) {
        //TODO: to refactor: move setGoogleMapType and maptype click listener to activity
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Every updateMap call runs this again and redraws the markers on the same GoogleMap. Exceptions
        // are logged and never reach the caller.
        try {
            googleMap = map;

            if (googleMap == null) {
                Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
                return;
            }

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Clearing first keeps repeated redraws from stacking duplicate markers.
            googleMap.clear();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // The map is read again when the long press happens, rather than captured from
                    // this call.
                    GoogleMap googleMap = getGoogleMap();
                    if (googleMap != null) {
                        new MapViewChangeListener(googleMap.getMapType(), MapView.this).onClick(MapView.this);
                    }
                }
            });

            if (mapData != null) {
                List<MarkerOptions> markerOptions = mapData.getMarkerOptions();
                for (MarkerOptions markerOption : markerOptions) {
                    Marker marker = googleMap.addMarker(markerOption);
                    // Each marker's position is added to the bounds so the camera can fit all of
                    // them.
                    builder.include(marker.getPosition());
                }
                googleMap.setOnInfoWindowClickListener(mapData.getOnInfoWindowClickListener(getContext()));
            }
            LatLng currentLatLng;
            if (currentLoc != null) {
                currentLatLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            } else {
                //Let's use NY coords to show something
                currentLatLng = new LatLng(40.716667, -74);
            }
            // The current position is always included, so the bounds builder has at least one
            // point and `build()` does not throw for lack of points.
            builder.include(currentLatLng);
            googleMap.addMarker(new MarkerOptions()
                    .position(currentLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
            // Fits the camera to every drawn marker with 50 pixels of padding.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
        } catch (Exception e) {
            Timber.e(e, "Nearby loading tab error on PostExecute");
        }
    }

    /**
     * Can be called before the map is ready; `onMapReady` reads `mapData` whenever it runs.
     */
    protected void setMapData(MapData mapData) {
        this.mapData = mapData;
        updateMap();
    }

    protected void updateMap() {
        currentLoc = NorranexApplication.getInstance().getLocation();
        // `getMapAsync` calls back into `onMapReady` with the fragment's map.
        mapFragment.getMapAsync(this);
    }

    /**
     * Data source for a redraw: the markers to place and the handler for clicks on their info
     * windows.
     */
    public interface MapData {
        List<MarkerOptions> getMarkerOptions();

        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);
    }
}
