/*
 * Pairs a getter for the GoogleMap with a setter taking the map type as an int.
 */
package com.solrafen.norranex.interfaces;

import com.google.android.gms.maps.GoogleMap;

/**
 * A screen that shows a Google map: hands out its map and is told when the user picks another map
 * type.
 */
public interface GoogleMapListener {
    GoogleMap getGoogleMap();

    void setGoogleMapType(int type);
}
