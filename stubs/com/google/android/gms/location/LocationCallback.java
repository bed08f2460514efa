/*
 * Stand-in for the fused location API's update callback (see LocationServices).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
