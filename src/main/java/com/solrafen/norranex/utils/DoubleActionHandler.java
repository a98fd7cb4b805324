/*
 * Grants an action on the second of two quick requests.
 */
package com.solrafen.norranex.utils;

import android.os.SystemClock;

/**
 * Lets an action through only when it is asked for twice within the given time, e.g. BACK pressed
 * twice to close the app.
 */
public class DoubleActionHandler {

    private final long intervalMillis;
    /**
     * 0 means no first call is pending.
     */
    private long firstActionTime = 0;

    public DoubleActionHandler(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * True for the second call within the interval; any other call starts the interval again.
     */
    public boolean execute() {
        // Time since boot, which wall-clock changes do not move.
        long now = SystemClock.elapsedRealtime();
        // E.g. with interval 2000, calls at 10000 and 11500 give false, then true; a call at 13000
        // after a first one at 10000 gives false and starts over.
        if (firstActionTime != 0 && now - firstActionTime <= intervalMillis) {
            firstActionTime = 0;
            return true;
        }
        firstActionTime = now;
        return false;
    }

    /**
     * Forgets a pending first call.
     */
    public void cancel() {
        firstActionTime = 0;
    }
}
