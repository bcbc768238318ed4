/*
 * Stand-in for Google Play services' fused location API (com.google.android.gms.location), which
 * needs Google Play services on the device; no host here has them. It holds only the members that
 * LocationServiceFuse calls and takes its fixes from the Android LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
