/*
 * Stand-in for Google Play services' fused location API (see LocationServices).
 */
package com.google.android.gms.location;

public final class Priority {

    /** Fixes from the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
