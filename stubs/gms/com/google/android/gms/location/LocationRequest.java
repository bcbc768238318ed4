/*
 * Stand-in for Google Play services' fused location API (see LocationServices). Only the priority
 * and the minimum interval between fixes reach the LocationManager; the other settings are kept.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    final int priority;
    final long intervalMillis;
    final long minUpdateIntervalMillis;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
    }

    public static final class Builder {
        private final int priority;
        private long intervalMillis;
        private long minUpdateIntervalMillis = -1;

        public Builder(int priority) {
            this.priority = priority;
        }

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            return this;
        }

        public LocationRequest build() {
            if (minUpdateIntervalMillis < 0) {
                minUpdateIntervalMillis = intervalMillis;
            }
            return new LocationRequest(this);
        }
    }
}
