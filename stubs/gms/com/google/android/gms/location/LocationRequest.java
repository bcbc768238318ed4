/*
 * Stand-in for Google Play services' fused location API (see LocationServices). Only the minimum
 * interval between fixes reaches the LocationManager; the priority (always high accuracy here) and
 * the other settings are taken and left unused.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    final long minUpdateIntervalMillis;

    private LocationRequest(Builder builder) {
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
    }

    public static final class Builder {
        private long intervalMillis;
        private long minUpdateIntervalMillis = -1;

        public Builder(int priority) {
        }

        public Builder(int priority, long intervalMillis) {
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
