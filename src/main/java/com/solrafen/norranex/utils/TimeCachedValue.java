/*
 * Holds one value and returns it from get until the configured number of seconds after the last
 * update, then null; both methods lock on the instance.
 */
package com.solrafen.norranex.utils;

import java.util.concurrent.TimeUnit;

public class TimeCachedValue<T> {
    private long createTime;
    private long lifeTime;
    private T cachedValue;

    public TimeCachedValue(long invalidateSeconds) {
        // Kept in nanoseconds to compare against System.nanoTime; example: 30 seconds gives
        // 30,000,000,000.
        this.lifeTime = TimeUnit.SECONDS.toNanos(invalidateSeconds);
    }

    public synchronized void update(T value) {
        cachedValue = value;
        createTime = System.nanoTime();
    }

    public synchronized T get() {
        // Expiry clears the value, so later calls return null until update runs again.
        if ((System.nanoTime() - createTime) > this.lifeTime) {
            cachedValue = null;
        }
        return cachedValue;
    }
}
