/*
 * Tracks location for several data sources at once over one Google Play services client. Each
 * TrackingSession becomes a TrackingTask held in TrackingTaskUpdater under its data source id. A
 * task starts at once if the client is connected; otherwise a connection is requested, and
 * onConnected then starts every stored task. While tasks run, one repeating alarm starts
 * LocationSenderService to upload locations. Stopping a task sends a close request, and stopping
 * the last one cancels the alarm and notifies the listener.
 */
package com.solrafen.norranex.service.geotracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.Collection;

import timber.log.Timber;

class TrackingManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TrackingTask.RequestLocationCallback {

    /**
     * Held weakly so the manager does not keep the context alive. The methods that send intents or
     * set alarms do nothing once it has been cleared.
     */
    private final WeakReference<Context> contextWeakReference;
    private final Handler uiHandler;
    private TrackingTaskUpdater trackingTaskUpdater;
    private GoogleApiClient googleApiClient;
    private Listener listener;
    private PendingIntent intentSendingToServer;
    /**
     * Interval of the current upload alarm in milliseconds; it is 0 until the first alarm is set.
     */
    private long synchServerIntervalMillis = 0;
    private final Looper looper;

    TrackingManager(Context context, Looper looper) {
        contextWeakReference = new WeakReference<>(context);
        this.looper = looper;
        uiHandler = new Handler(Looper.getMainLooper());
        trackingTaskUpdater = new TrackingTaskUpdater(uiHandler);
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public Listener removeListener() {
        this.listener = null;
        return null;
    }

    public void addListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A start for a data source that is already tracked is ignored, so the running session is not
     * replaced.
     */
    void start(TrackingSession trackingSession) {
        String dataSourceId = trackingSession.getDataSourceId();
        if (!trackingTaskUpdater.containsTask(dataSourceId)) {
            TrackingTask task = new TrackingTask(contextWeakReference.get(), trackingSession, this);
            trackingTaskUpdater.addTask(task);
            start(task);
        }
    }

    void stop(String dataSourceId) {
        TrackingTask task = trackingTaskUpdater.getTask(dataSourceId);
        if (task != null) {
            stop(task);
        }
    }

    boolean isTracked(String dataSourceId) {
        return trackingTaskUpdater.containsTask(dataSourceId);
    }

    void addCallback(String dataSourceId, ServiceCallback callback) {
        trackingTaskUpdater.registerCallback(dataSourceId, callback);
    }

    void removeCallback(String dataSourceId, ServiceCallback callback) {
        trackingTaskUpdater.unregisterCallback(dataSourceId, callback);
    }

    /**
     * Clears callbacks and tasks, cancels the upload alarm and disconnects the client. The client
     * is set to null, so this must be the last call on the manager.
     */
    void destroy() {
        trackingTaskUpdater.clearCallbacks();
        trackingTaskUpdater.clearTasks();
        uiHandler.removeCallbacksAndMessages(null);
        stopSendingToServer();
        if (googleApiClient!= null) {
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    private void stop(TrackingTask task) {
        task.stopTracking(googleApiClient);
        trackingTaskUpdater.removeTask(task.getDataSourceId());
        Context context = contextWeakReference.get();
        if (context != null) {
            Intent intent = new Intent(context, LocationSenderService.class);
            intent.setAction("actionClose");
            intent.putExtra("sessionId", task.getSessionId());
            intent.putExtra("startTime", task.getStartTime());
            intent.putExtra("dataSourceId", task.getDataSourceId());
            context.startService(intent);
        }
        // Uploading stops, and the listener hears onStop, only once the last task is gone.
        if (trackingTaskUpdater.isEmptyTask()) {
            stopSendingToServer();
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    /**
     * The listener's onStart fires on every call, including each one from onConnected.
     */
    private void start(TrackingTask task) {
        if (listener != null) {
            listener.onStart();
        }
        if (googleApiClient.isConnected()) {
            // This check keeps onConnected from starting an already running task a second time
            // after a reconnect.
            if (!task.isRunning()) {
                task.startTracking(googleApiClient, looper);
                startSendingToServer(task.getSynchServerIntervalMillis());
            }
        } else {
            Timber.d("No client connected. Requesting connection.");
            googleApiClient.connect();
        }
    }

    /**
     * Callback that fires when the location services are connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Timber.d("Connected to Google Play Services");
        Collection<TrackingTask> tracking = trackingTaskUpdater.getTasks().values();
        for (TrackingTask task : tracking) {
            start(task);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("Connection suspended");
        // Reconnecting triggers onConnected again, which restarts tasks that are not running.
        googleApiClient.connect();
        // TODO: Handle the suspension of the connection.
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.d("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        // A failed connection stops every task, which closes their sessions and, after the last
        // one, stops uploads.
        Collection<TrackingTask> tracking = trackingTaskUpdater.getTasks().values();
        for (TrackingTask task : tracking) {
            stop(task);
        }
        // TODO: Handle the failure of connection.
    }

    @Override
    public void onStop(String message, String dataSourceId) {
        Timber.e("Error adding the LocationApi: " + message);
        // Handle error
        stop(dataSourceId);
    }

    @Override
    public void onError(Exception e, String dataSourceId) {
        Timber.e(e);
    }

    /**
     * Keeps one upload alarm for all tasks and only ever shortens its interval. For example, with
     * an alarm at 60,000 ms, a task asking for 30,000 ms cancels it and sets a new one at 30,000,
     * while a task asking for 120,000 ms leaves it as it is. The first upload fires at once, since
     * the trigger time is now.
     */
    private void startSendingToServer(long synchInterval) {
        Context context = contextWeakReference.get();
        if (context == null) {
            return;
        }

        if (intentSendingToServer != null) {
            if (synchInterval >= synchServerIntervalMillis) {
                return;
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(intentSendingToServer);
            intentSendingToServer.cancel();
        }
        synchServerIntervalMillis = synchInterval;
        Intent intent = new Intent(context, LocationSenderService.class);
        intent.setAction("actionWrite");
        // A fixed request code and action yield the same PendingIntent each time, which is what
        // stopSendingToServer cancels.
        intentSendingToServer = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), synchServerIntervalMillis, intentSendingToServer);
    }

    private void stopSendingToServer() {
        Context context = contextWeakReference.get();
        if (context == null || intentSendingToServer == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intentSendingToServer);
        intentSendingToServer.cancel();
        intentSendingToServer = null;
    }

    interface Listener {
        void onStart();

        void onStop();
    }

}
