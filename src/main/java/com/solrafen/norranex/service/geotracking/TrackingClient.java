/*
 * Callbacks are kept per data source id, so the same callback can be added under several ids, and
 * removal names the id it was added under.
 */
package com.solrafen.norranex.service.geotracking;

/**
 * What a bound client asks of the tracking service: whether a data source is tracked, and state
 * callbacks keyed by the data source id.
 */
public interface TrackingClient {
    boolean isTracked(String dataSourceId);

    void addCallback(ServiceCallback callback, String dataSourceId);

    void removeCallback(ServiceCallback callback, String dataSourceId);
}
