/*
 * Records each JobWorkItem enqueued on any JobScheduler instance in one static list, then lets
 * Robolectric's scheduler keep the job as before. takeEnqueued drains the list, and reset empties
 * it between tests.
 */
package com.solrafen.norranex.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's job scheduler: Robolectric's keeps the jobs but drops the work enqueued with them (what a
 * JobIntentService is started with); this one keeps that work too, for AppHost to hand it to the job's service.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** One piece of enqueued work and the job it was enqueued for. */
    public static final class Work {
        public final JobInfo job;
        public final JobWorkItem item;

        Work(JobInfo job, JobWorkItem item) {
            this.job = job;
            this.item = item;
        }
    }

    /**
     * Kept for every scheduler instance together: JobIntentService keeps the scheduler of the first context it
     * enqueued with in a static map, which outlives a test's application.
     */
    private static final List<Work> enqueued = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        // Every access locks the list, so an enqueue never lands between the copy and the clear in
        // takeEnqueued.
        synchronized (enqueued) {
            enqueued.add(new Work(job, work));
        }
        // Delegating keeps Robolectric's own record of the job and its return value.
        return super.enqueue(job, work);
    }

    /** The work enqueued since the last call. */
    public static List<Work> takeEnqueued() {
        synchronized (enqueued) {
            // Copies and clears under one lock, so each piece of work is handed out exactly once.
            List<Work> taken = new ArrayList<>(enqueued);
            enqueued.clear();
            return taken;
        }
    }

    /**
     * Robolectric calls this between tests, so work left by one test never reaches the next.
     */
    @Resetter
    public static void reset() {
        synchronized (enqueued) {
            enqueued.clear();
        }
    }
}
