/*
 * Immutable result pairing one session id with its route points; getRoute hands out the stored
 * array itself, so every caller shares that same array.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The stored points of one tracking session, in the order they were recorded.
 */
class RouteResponse {
    private final LatLng[] route;
    private final String sessionId;

    RouteResponse(LatLng[] route, String sessionId) {
        this.route = route;
        this.sessionId = sessionId;
    }

    LatLng[] getRoute() {
        return route;
    }

    String getSessionId() {
        return sessionId;
    }
}
