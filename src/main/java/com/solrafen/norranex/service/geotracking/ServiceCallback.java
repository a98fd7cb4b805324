/*
 * isTracked is true after tracking starts and false after it stops.
 */
package com.solrafen.norranex.service.geotracking;

/**
 * Told by the tracking service when tracking of a data source starts or stops.
 */
public interface ServiceCallback {
    void onStateChanged(boolean isTracked);
}
