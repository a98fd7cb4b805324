package com.solrafen.norranex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.solrafen.norranex.presentation.StartActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the device around the app under Robolectric: starts the app-server replacement, launches
 * the launcher activity and then starts the activities and services the app asks for, as the system would.
 */
public class AppHost implements AutoCloseable {

    public static final int PORT = 8080;
    private static final long STEP_MILLIS = 50;

    private HttpServer httpServer;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Intent> toOtherApps = new ArrayList<>();
    /** The app's own activities started for a result, with the activity that waits for it and its request code. */
    private final java.util.Map<Activity, ShadowActivity.IntentForResult> forResult = new java.util.HashMap<>();
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();
    private int startId;
    /** Planted once: the app's Timber outlives each test's application. */
    private static timber.log.Timber.Tree logTree;

    /** The app config the server replacement ships. */
    public static final Path SERVER_CONFIG = Paths.get("stubs/server/config/app-config.json");

    /** Starts the server replacement with the given app config (null: the one it ships). */
    public AppHost startServer(Path config) throws IOException {
        return startServer(config, Files.createTempDirectory("server-data"));
    }

    /** Starts the server replacement with the given app config (null: the one it ships) and data folder. */
    public AppHost startServer(Path config, Path dataDir) throws IOException {
        httpServer = server.Main.start(PORT, config != null ? config : SERVER_CONFIG, dataDir);
        return this;
    }

    public void stopServer() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    public Activity launch() {
        if (Boolean.getBoolean("apphost.log")) { org.robolectric.shadows.ShadowLog.stream = System.out; if (logTree == null) timber.log.Timber.plant(logTree = new timber.log.Timber.DebugTree()); }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        return start(StartActivity.class, intent);
    }

    /** Runs the app until an activity of the given class is resumed, or the time is up. */
    public <T extends Activity> T runUntil(Class<T> activityClass, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            Activity current = current();
            if (activityClass.isInstance(current) && !current.isFinishing()) {
                return activityClass.cast(current);
            }
            sleep();
        }
        return null;
    }

    /** One turn of the system: the main thread's due messages, then the services and activities asked for. */
    public void step() {
        // The main thread's clock moves with the host's, so the app's delayed messages come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            if (isOwn(service)) {
                startService(service);
            } else {
                toOtherApps.add(service);
            }
        }
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            if (isOwn(next)) {
                Activity caller = current();
                ShadowActivity.IntentForResult request = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
                if (request != null && request.intent.filterEquals(next)) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    Activity started = start(AppHost.<Activity>classOf(next), next);
                    forResult.put(started, request);
                    callers.put(started, caller);
                } else {
                    start(AppHost.<Activity>classOf(next), next);
                }
            } else {
                toOtherApps.add(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        returnResult();
    }

    /**
     * An activity started for a result that has finished: it goes, and the caller, still there, gets the
     * result as it shows again.
     */
    private void returnResult() {
        Activity top = current();
        if (top == null || !top.isFinishing() || !forResult.containsKey(top)) {
            return;
        }
        ShadowActivity.IntentForResult request = forResult.remove(top);
        Activity caller = callers.remove(top);
        if (caller.isFinishing() || caller.isDestroyed()) {
            return;
        }
        ActivityController<? extends Activity> finished = controllerOf(top);
        finished.pause().stop().destroy();
        activities.remove(finished);
        ActivityController<? extends Activity> below = controllerOf(caller);
        below.pause();
        shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        below.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalStateException("not started by the host: " + activity);
    }

    /** The intents the app sent to other apps (the phone's dialer, mail, browser...), in order. */
    public List<Intent> sentToOtherApps() {
        return toOtherApps;
    }

    /**
     * The other app that the current activity started for a result answers: the activity was stopped while
     * the other app showed, gets the result as it starts again, then resumes.
     */
    public void answer(Intent request, int resultCode, Intent data) {
        ActivityController<? extends Activity> controller = activities.get(activities.size() - 1);
        controller.pause().stop();
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
        step();
    }

    private static boolean isOwn(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private <A extends Activity> A start(Class<A> activityClass, Intent intent) {
        Activity previous = current();
        ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        if (previous != null && previous.isFinishing()) {
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get() == previous) {
                    c.pause().stop().destroy();
                    break;
                }
            }
        }
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> serviceClass = AppHost.<Service>classOf(intent);
        for (Service running : services) {
            if (running.getClass() == serviceClass) {
                running.onStartCommand(intent, 0, ++startId);
                return;
            }
        }
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.add(service);
        service.onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private static <C> Class<? extends C> classOf(Intent intent) {
        try {
            return (Class<? extends C>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        for (Service service : services) {
            service.onDestroy();
        }
        stopServer();
    }
}
