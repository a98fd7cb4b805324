/*
 * Unchanging bundle of location request values, built only through its Builder and read through
 * getters. DEFAULT holds high-accuracy priority, a 60000 ms interval, a 30000 ms fastest interval,
 * a 180000 ms max interval and 3 retries. The Builder can change only the two intervals; accuracy,
 * the max interval and the retry count always keep their defaults.
 */
package com.solrafen.norranex.application.location;

import com.google.android.gms.location.LocationRequest;

/**
 * How often location updates are asked for, how long to wait for one (ms) before retrying, and
 * how many retries there are.
 */
public class LocationProviderSettings {

    /**
     * Built when the class loads, from an untouched Builder.
     */
    public static final LocationProviderSettings DEFAULT = new Builder().build();

    private final int requestAccuracy;
    private final long requestUpdateInterval;
    private final long requestFastestUpdateInterval;
    private final long requestMaxUpdateInterval;
    private final long requestRetryCount;

    /**
     * Copies the builder's fields, so later Builder calls do not change a settings object already
     * built.
     */
    private LocationProviderSettings(Builder builder) {
        this.requestAccuracy = builder.requestAccuracy;
        this.requestUpdateInterval = builder.requestUpdateInterval;
        this.requestFastestUpdateInterval = builder.requestFastestUpdateInterval;
        this.requestMaxUpdateInterval = builder.requestMaxUpdateInterval;
        this.requestRetryCount = builder.requestRetryCount;
    }

    public int getRequestAccuracy() {
        return requestAccuracy;
    }

    public long getRequestUpdateInterval() {
        return requestUpdateInterval;
    }

    public long getRequestFastestUpdateInterval() {
        return requestFastestUpdateInterval;
    }

    public long getRequestMaxUpdateInterval() {
        return requestMaxUpdateInterval;
    }

    public long getRequestRetryCount() {
        return requestRetryCount;
    }

    public static class Builder {
        private int requestAccuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
        private long requestUpdateInterval = 60000L;
        private long requestFastestUpdateInterval = 30000L;
        private long requestMaxUpdateInterval = 180000L;
        private long requestRetryCount = 3;

        /**
         * No range check, so zero or negative values are stored as given.
         */
        public Builder setUpdateInterval(long updateInterval) {
            this.requestUpdateInterval = updateInterval;
            return this;
        }

        /**
         * Not checked against the update interval, so a fastest interval larger than it is kept.
         */
        public Builder setFastestUpdateInterval(long fastestUpdateInterval) {
            this.requestFastestUpdateInterval = fastestUpdateInterval;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values, so one builder can
         * produce several settings.
         */
        public LocationProviderSettings build() {
            return new LocationProviderSettings(this);
        }
    }
}
