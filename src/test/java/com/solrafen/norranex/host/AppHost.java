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

    /** Whether enqueued job work is run (see runJobs). */
    private boolean runsJobs;

    /**
     * Has the host run the work the app enqueues with the job scheduler (push registration), as a device does;
     * off by default, where the work waits on Firebase's servers, which the host has not.
     */
    public AppHost runJobs() {
        runsJobs = true;
        return this;
    }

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
        PlayStoreBilling.install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        return start(StartActivity.class, intent);
    }

    /** Starts the app with an intent of another app (a VIEW of a file...), at the activity the system resolves it to. */
    public Activity launch(Intent intent) {
        if (Boolean.getBoolean("apphost.log")) { org.robolectric.shadows.ShadowLog.stream = System.out; if (logTree == null) timber.log.Timber.plant(logTree = new timber.log.Timber.DebugTree()); }
        PlayStoreBilling.install();
        android.content.pm.ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new IllegalStateException("no activity of the app takes " + intent);
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), resolved.activityInfo.name);
        return start(AppHost.<Activity>classOf(intent), intent);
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
        runEnqueuedWork();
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
        closeFinishedTop();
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

    /**
     * An own activity that finished on top of a live one goes away, its result (when it was started for one)
     * goes to the activity below it, and that one is resumed, as the system does.
     */
    private void closeFinishedTop() {
        if (activities.size() < 2) {
            return;
        }
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        Activity finished = top.get();
        Activity below = activities.get(activities.size() - 2).get();
        if (!finished.isFinishing() || below.isFinishing() || below.isDestroyed()) {
            return;
        }
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started without asking for a result
        }
        top.pause().stop().destroy();
        activities.remove(activities.size() - 1);
        activities.get(activities.size() - 1).resume();
    }

    /**
     * The system's part for work enqueued with the job scheduler (a JobIntentService's): the job's service is
     * bound and started with job parameters that hand it the work, as JobScheduler does. The work is kept by
     * the ShadowJobWorkScheduler shadow (robolectric.properties).
     */
    private void runEnqueuedWork() {
        if (!runsJobs) {
            return;
        }
        for (ShadowJobWorkScheduler.Work work : ShadowJobWorkScheduler.takeEnqueued()) {
            Intent bind = new Intent().setComponent(work.job.getService());
            Service service = runningService(AppHost.<Service>classOf(bind), bind);
            JobCallback callback = new JobCallback(work.item);
            android.app.job.JobParameters parameters = new android.app.job.JobParameters(callback, null, work.job.getId(),
                    work.job.getExtras(), work.job.getTransientExtras(), null, 0, false, false, false, null, null, null);
            try {
                android.app.job.IJobService.Stub.asInterface(service.onBind(bind)).startJob(parameters);
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The job scheduler's side of one job: hands out its work once, then none. */
    private static final class JobCallback extends android.app.job.IJobCallback.Stub {
        private android.app.job.JobWorkItem work;

        JobCallback(android.app.job.JobWorkItem work) {
            this.work = work;
        }

        @Override
        public synchronized android.app.job.JobWorkItem dequeueWork(int jobId) {
            android.app.job.JobWorkItem next = work;
            work = null;
            return next;
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            return true;
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, android.app.job.JobWorkItem item, long download, long upload) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, android.app.job.JobWorkItem item, long download, long upload) {
        }

        @Override
        public void setNotification(int jobId, int id, android.app.Notification notification, int policy) {
        }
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

    /**
     * The other app that the activity started for a result answers it, as on a device: the activity
     * is paused while that app is up, gets the result, and resumes.
     */
    public void answer(Activity activity, Intent asked, int resultCode, Intent result) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause();
                shadowOf(activity).receiveResult(asked, resultCode, result);
                controller.resume();
            }
        }
        step();
    }

    /** The activity on top recreated, as when the device turns: its state saved and handed to a new instance. */
    public Activity recreate() {
        ActivityController<? extends Activity> top = activities.remove(activities.size() - 1);
        android.os.Bundle state = new android.os.Bundle();
        top.pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(top.get().getClass(), top.get().getIntent()).setup(state);
        activities.add(next);
        shadowOf(Looper.getMainLooper()).idle();
        return next.get();
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private <A extends Activity> A start(Class<A> activityClass, Intent intent) {
        Activity previous = current();
        if (previous != null && !previous.isFinishing() && !previous.isDestroyed()) {
            // The one below is paused while another shows over it (resumed in closeFinishedTop).
            activities.get(activities.size() - 1).pause();
        }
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

    private void startService(Intent intent) {
        runningService(AppHost.<Service>classOf(intent), intent).onStartCommand(intent, 0, ++startId);
    }

    /** The running service of that class, or a new one, created. */
    private Service runningService(Class<? extends Service> serviceClass, Intent intent) {
        for (Service running : services) {
            if (running.getClass() == serviceClass) {
                return running;
            }
        }
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        services.add(service);
        return service;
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
