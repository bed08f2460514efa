/*
 * Stand-in for the fused location API's request (see LocationServices): the update interval and
 * the priority, which picks the provider.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Accepted for callers: LocationManager takes no bound but the interval itself. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
