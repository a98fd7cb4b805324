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
                start(AppHost.<Activity>classOf(next), next);
            } else {
                toOtherApps.add(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intents the app sent to other apps (the phone's dialer, mail, browser...), in order. */
    public List<Intent> sentToOtherApps() {
        return toOtherApps;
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

    /**
     * Makes the app's service ready to be bound, as the system would bind it: created once, its binder handed to
     * whoever binds it; intents later started for it reach the same instance.
     */
    public <S extends Service> S bindable(Class<S> serviceClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        S service = Robolectric.buildService(serviceClass, intent).create().get();
        services.add(service);
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
        return service;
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
