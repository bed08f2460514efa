/*
 * Stand-in for Google Play services' fused location API, which needs Play services on the device:
 * a small working replacement over Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
