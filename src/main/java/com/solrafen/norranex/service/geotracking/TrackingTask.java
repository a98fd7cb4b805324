/*
 * Runs location tracking for one session and stores each fix it receives as a row in the local
 * database, tagged with the session's identifiers, table name and data mapping. startTracking
 * saves the last known location, then asks the fused location provider for high-accuracy updates
 * delivered to onLocationChanged on the given looper; stopTracking removes that registration.
 * Failures go back to the owner through RequestLocationCallback: thrown exceptions as onError, an
 * unsuccessful registration status as onStop, both keyed by the data source id.
 */
package com.solrafen.norranex.service.geotracking;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.solrafen.norranex.database.orm.GeotrackingLocationHelper;
import com.solrafen.norranex.database.orm.GeotrackingLocationRecord;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

import timber.log.Timber;

class TrackingTask implements ResultCallback<Status>, LocationListener {
    private final TrackingSession trackingSession;
    /**
     * Held weakly so a pending task does not keep the context alive; once it is collected,
     * incoming locations are dropped.
     */
    private final WeakReference<Context> contextWeakReference;
    private final RequestLocationCallback requestLocationCallback;
    private boolean isRunning = false;

    interface RequestLocationCallback {
        void onError(Exception e, String id);
        void onStop(String id, String message);
    }

    TrackingTask(Context context, TrackingSession trackingSession, RequestLocationCallback requestLocationCallback) {
        this.contextWeakReference = new WeakReference<>(context);
        this.trackingSession = trackingSession;
        this.requestLocationCallback = requestLocationCallback;
    }

    String getDataSourceId() {
        return trackingSession.getDataSourceId();
    }

    String getSessionId() {
        return trackingSession.getSessionId();
    }

    String getStartTime() {
        return trackingSession.getStartTime();
    }

    long getSynchServerIntervalMillis() {
        return trackingSession.getSynchServerIntervalMillis();
    }

    boolean isRunning() {
        return isRunning;
    }

    void startTracking(GoogleApiClient googleApiClient, Looper looper) {
        isRunning = true;

        // Interval and fastest interval are both the session's update interval, so updates are
        // requested at that rate and none are delivered faster.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(trackingSession.getIntervalUpdateMillis())
                .setInterval(trackingSession.getIntervalUpdateMillis());

        try {
            // The last known location is stored first so a point exists before the first update;
            // it may be null, which onLocationChanged ignores.
            onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));

            PendingResult<Status> status = LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this, looper);
            // Registration completes asynchronously, and onResult receives its outcome.
            status.setResultCallback(this);
        } catch(Exception e) {
            requestLocationCallback.onError(e, getDataSourceId());
        }
    }

    void stopTracking(GoogleApiClient googleApiClient) {
        // Skips removal when updates were never requested or were already removed.
        if (!isRunning) {
            return;
        }

        LocationServices.FusedLocationApi
                .removeLocationUpdates(googleApiClient, this);

        isRunning = false;
    }

    @Override
    public void onResult(Status status) {
        // A successful registration needs no action; any other status tells the owner the task
        // stopped, with the status message.
        if(status.isSuccess()) {
            return;
        }

        requestLocationCallback.onStop(getDataSourceId(), status.getStatusMessage());
    }

    @Override
    public void onLocationChanged(Location location) {
        Context context = contextWeakReference.get();

        if (context == null) {
            return;
        }

        if (location == null) {
            return;
        }

        GeotrackingLocationHelper helper = new GeotrackingLocationHelper(context);
        try {
            // Each fix becomes one record carrying both session fields and location fields; the
            // synchronizer later uploads records by the table name set here.
            GeotrackingLocationRecord rec = new GeotrackingLocationRecord();

            rec.setSessionId(trackingSession.getSessionId());
            rec.setDynamoTableName(trackingSession.getDynamoTableName());
            rec.setUserId(trackingSession.getUserId());
            rec.setDataSourceId(trackingSession.getDataSourceId());
            rec.setDataMapping(trackingSession.getDataMapping());

            rec.setSpeed(location.getSpeed());
            rec.setLatitude(location.getLatitude());
            rec.setLongitude(location.getLongitude());
            rec.setAccuracy(location.getAccuracy());
            rec.setUtcTime(location.getTime());

            helper.insert(rec);
        } catch (SQLException e) {
            Timber.e(e, "Cannot write to database");
        } finally {
            helper.close();
        }

        helper.close();
    }
}
