/*
 * Shows a single-choice dialog of four map types with localized titles and the current one
 * checked. A pick sets the type on the listener's GoogleMap, if there is one, and passes it back
 * through setGoogleMapType. The pick is also kept in mapType, so the next dialog checks it.
 */
package com.solrafen.norranex.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.utils.Utils;

/**
 * Offers the map types (normal, satellite, terrain, hybrid) with the current one checked, and
 * applies the one picked to the listener's map.
 */
public class MapViewChangeListener implements View.OnClickListener {

    /**
     * The order must match the titles array in onClick, because the index picked in the dialog
     * indexes this array.
     */
    private static final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID};

    /**
     * Starts as the type given by the caller, then follows each pick.
     */
    private int mapType;
    private final GoogleMapListener listener;

    public MapViewChangeListener(int mapType, GoogleMapListener listener) {
        this.mapType = mapType;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String[] titles = {Utils.getLocalString("mapTypeNormal", "Normal"), Utils.getLocalString("mapTypeSatellite", "Satellite"),
                Utils.getLocalString("mapTypeTerrain", "Terrain"), Utils.getLocalString("mapTypeHybrid", "Hybrid")};
        // A type not in MAP_TYPES, such as GoogleMap.MAP_TYPE_NONE, leaves the first entry,
        // normal, checked.
        int checked = 0;
        for (int i = 0; i < MAP_TYPES.length; i++) {
            if (MAP_TYPES[i] == mapType) {
                checked = i;
            }
        }
        new AlertDialog.Builder(view.getContext())
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mapType = MAP_TYPES[which];
                        GoogleMap googleMap = listener.getGoogleMap();
                        // The map may not exist yet; the type is still passed to the listener
                        // below.
                        if (googleMap != null) {
                            googleMap.setMapType(mapType);
                        }
                        listener.setGoogleMapType(mapType);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }
}
