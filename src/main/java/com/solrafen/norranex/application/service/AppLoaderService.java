/*
 * Runs app-module loads inside a started service on one background HandlerThread, so requests are
 * handled one at a time in arrival order. onStartCommand unpacks an AppLoadRequest from the intent
 * and posts it as a message to ServiceHandler. ServiceHandler calls doLoad on the worker thread.
 * doLoad builds an AppLoader, runs it, and reports the outcome only through sticky EventBus
 * messages. onDestroy drops queued requests and quits the worker looper.
 */
package com.solrafen.norranex.application.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.AppLoader;
import com.solrafen.norranex.application.AppLoaderFactoryImpl;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AppLoaderService extends Service {

    private static final String TAG = "AppLoaderService";

    /**
     * Created in onCreate and shared by onStartCommand, which queues work, and onDestroy, which
     * clears it; both must not be used before onCreate.
     */
    private ServiceHandler serviceHandler;
    private Looper handlerThreadLooper;

    @Override
    public void onCreate() {
        super.onCreate();

        // A single worker thread serializes loads, so a second request waits until the current
        // doLoad returns.
        HandlerThread thread = new HandlerThread(TAG + "_Worker");
        thread.start();

        handlerThreadLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(handlerThreadLooper);

        Timber.i("Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The value 100 is used both as the notification id cancelled here and as message.what,
        // and ServiceHandler checks the literal 100, so these must change together.
        final int serviceNotificationId = 100;
        Utils.cancelNotification(this, serviceNotificationId);

        Timber.i("Service started");

        readFlags(flags);

        // With no intent there is no request to read, so nothing is queued.
        if (intent == null) {
            Timber.i("Service started with null intent. Stop.");
            return Service.START_NOT_STICKY;
        }

        if (AppLoadRequest.hasResult(intent)) {
            AppLoadRequest loadRequest = AppLoadRequest.extractResult(intent);

            Timber.i("Load app request: " + loadRequest);

            // obtainMessage reuses a pooled Message already targeted at serviceHandler, so
            // sendMessage delivers it to the worker thread.
            Message message = serviceHandler.obtainMessage();
            message.what = serviceNotificationId;
            message.arg1 = startId;
            message.obj = loadRequest;

            serviceHandler.sendMessage(message);
        } else {
            Timber.i("Service started with empty intent. Stop.");
        }

        // If we get killed, after returning from here, don't restart
        // don't auto restart. if needed - we'll restart manually
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread, never the main thread. Success and failure are both posted as
     * sticky events, so a subscriber that registers after the load still receives the last result.
     */
    private void doLoad(AppLoadRequest appLoadRequest) {
        Timber.i("Service run");

        AppLoaderFactoryImpl appLoaderFactory = new AppLoaderFactoryImpl();

        AppLoader appLoader = appLoaderFactory.create(getApplicationContext(),
                NewNorranexRequestor.getSharedInstance(), appLoadRequest);

        try {
            appLoader.load();

            // notify about loaded module
            fireAppLoaded(appLoader.getAppModule());
        } catch (Exception e) {
            // Any exception from load, including one thrown while reporting success, ends up here
            // and is logged and posted instead of being rethrown.
            fireLoadError(appLoader, e);
        }

        Timber.i("doLoad finish");
    }

    /**
     * Only logs which restart flags are set; the flags do not change how the intent is handled.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
            Timber.d("START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
            Timber.d("START_FLAG_RETRY");
        }
    }

    @Override
    public void onDestroy() {
        // drop all pending messages
        serviceHandler.removeCallbacksAndMessages(null);

        // stop looper
        handlerThreadLooper.quit();

        Timber.i("Service destroyed");

        super.onDestroy();
    }

    private void fireLoadError(AppLoader appLoader, Exception e) {
        Timber.e(e);

        // The error event carries the module and its original request, both read back from the
        // loader.
        EventBus.getDefault().postSticky(new BusMessages.AppLoadError(
                appLoader.getAppModule(), appLoader.getAppModule().getAppLoadRequest(), e
        ));
    }

    private void fireAppLoaded(NorranexAppModule module) {
        EventBus.getDefault().postSticky(new BusMessages.AppLoadedMessage(module));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Bound to the worker looper passed in from onCreate, so handleMessage runs off the main
     * thread.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Must match the message.what set in onStartCommand; any other value is only logged.
            if (msg.what == 100) { // message for load

                AppLoadRequest loadRequest = (AppLoadRequest) msg.obj;
                AppLoaderService.this.doLoad(loadRequest);

            } else {
                Timber.e("Unknown command: " + msg.what);
            }
        }
    }


    /**
     * Helper code
     */

    public static void startService(Activity activity, AppLoadRequest loadRequest) {
        // The application context is used so the intent does not hold the activity; putExtra
        // stores the request where AppLoadRequest.hasResult looks for it.
        Intent intent = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        AppLoadRequest.putExtra(intent, loadRequest);
        activity.startService(intent);
    }

    public static void stopService(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), AppLoaderService.class);
        activity.stopService(intent);
    }

}
