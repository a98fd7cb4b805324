/*
 * Foreground service that takes start, stop and check commands by intent and runs them one at a
 * time on its own background thread. onStartCommand turns each action into a numbered message for
 * ServiceHandler, which calls TrackingManager on that thread. The same looper is handed to
 * TrackingManager, which passes it to each task when tracking starts. Bound clients get the
 * service as a TrackingClient to query tracking state and register callbacks. TrackingManager's
 * listener calls decide when the tracking notification is shown and when the service leaves the
 * foreground.
 */
package com.solrafen.norranex.service.geotracking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.utils.Utils;

import timber.log.Timber;

public class TrackingService extends Service implements TrackingClient, TrackingManager.Listener {

    private static final String TAG = TrackingService.class.getCanonicalName();

    private volatile Looper looper;

    private volatile ServiceHandler serviceHandler;

    private TrackingManager trackingManager;

    private final IBinder trackingBinder = new TrackingBinder();

    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();

        // All tracking commands run on this thread, in the order their intents arrived.
        HandlerThread thread = new HandlerThread(TAG + "_TrackingServiceHandlerThread");
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);

        trackingManager = new TrackingManager(getApplicationContext(), looper);
        trackingManager.addListener(this);

        Timber.d("Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // what stays 0 when the action is unknown or its required extra is missing, and then no
        // message is sent. Code 100 carries a TrackingSession, 200 carries a data source id, and
        // 300 has no payload.
        int what = 0;
        Object object = null;
        Timber.d("onStartCommand");
        String action = intent.getAction();
        if ("com.solrafen.norranex.ACTION.STOP".equals(action)) {
            if (intent.hasExtra("DATA_SOURCE_ID")) {
                what = 200;
                object = intent.getStringExtra("DATA_SOURCE_ID");
            } else {
                Timber.e("Can't has dataSourceId");
            }
        } else if ("com.solrafen.norranex.ACTION.START".equals(action)) {
            if (TrackingSession.hasResult(intent)) {
                what = 100;
                object = TrackingSession.extractResult(intent);
            } else {
                Timber.e("Can't has TrackingSession");
            }
        } else if ("com.solrafen.norranex.ACTION.CHECK".equals(action)) {
            what = 300;
        }

        if (what != 0) {
            Message msg = serviceHandler.obtainMessage();
            msg.what = what;
            msg.arg1 = startId;
            msg.obj = object;
            serviceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    public class TrackingBinder extends Binder {

        public TrackingClient getService() {
            return TrackingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackingBinder;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Timber.i("onRebind");
    }

    /**
     * Queued commands are dropped and the thread stopped before the manager is torn down. The
     * listener is detached before destroy, and stopForeground removes the notification.
     */
    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        serviceHandler.removeCallbacksAndMessages(null);
        looper.quit();

        trackingManager.removeListener();
        trackingManager.destroy();

        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Timber.d("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Timber.d("onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public boolean isTracked(String dataSourceId) {
        return trackingManager.isTracked(dataSourceId);
    }

    @Override
    public void addCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.addCallback(dataSourceId, callback);
    }

    @Override
    public void removeCallback(ServiceCallback callback, String dataSourceId) {
        trackingManager.removeCallback(dataSourceId, callback);
    }

    @Override
    public void onStart() {
        showNotification();
    }

    @Override
    public void onStop() {
        // Clearing the notification lets showNotification build a new one the next time tracking
        // starts.
        stopForeground(true);
        notification = null;
    }

    private void checkCommand() {
      // Nothing.
    }

    private void startCommand(TrackingSession trackingSession){
        // Tracking proceeds if either fine or coarse location is granted; with neither, the
        // command is dropped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Timber.i("Permission denied.");
            return;
        }
        trackingManager.start(trackingSession);
    }

    private void stopCommand(String dataSourceId) {
        trackingManager.stop(dataSourceId);
    }

    /** Shows a notification while this service is running. */
    private void showNotification() {
        // Builds the notification only once per tracking run. On Android O and later the channel
        // is created first, because the builder needs a channel id. startForeground with id 248
        // keeps the service in the foreground while tracking runs.
        if (notification == null) {
            Notification.Builder builder;
            String appName = Utils.getApplicationName(this, getApplicationContext().getPackageName());
            String trackingRunning = Utils.getLocalString("geotrackingIsTurnedOn", "Geotracking is turned on");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String CHANNEL_ID = "com.solrafen.norranex.TRACKING";
                final String CHANNEL_NAME = "Tracking";

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Tracking service");
                mChannel.enableVibration(false);
                notificationManager.createNotificationChannel(mChannel);

                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            builder
                .setContentTitle(appName)
                .setContentText(trackingRunning)
                .setSmallIcon(R.drawable.notification_icon);

            notification = builder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            startForeground(248, notification);
        }
    }

    /** Handles trackingService messages */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread, using the same codes that onStartCommand assigns.
            if (msg.what == 100) {
                TrackingService.this.startCommand((TrackingSession) msg.obj);
            } else if (msg.what == 200) {
                TrackingService.this.stopCommand((String) msg.obj);
            } else if (msg.what == 300) {
                TrackingService.this.checkCommand();
            } else {
                Timber.e("Unknown command: " + msg.what);
            }
        }
    }

}
