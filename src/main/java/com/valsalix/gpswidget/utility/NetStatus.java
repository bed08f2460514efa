/*
 * Reports whether an active network is both available and connected, through one shared instance
 * that keeps the last result.
 */
package com.valsalix.gpswidget.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStatus {

    boolean online = false;

    ConnectivityManager connectivityManager;

    private static NetStatus instance = new NetStatus();

    /**
     * The Context is ignored; every caller gets the same instance.
     */
    public static NetStatus getInstance(Context c) {
        return instance;
    }

    public boolean isOnline(Context c) {
        try {
            connectivityManager=(ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
            online= networkInfo != null && networkInfo.isAvailable() &&
                    networkInfo.isConnected();
        } catch (Exception ignored){
        }
        // If the lookup throws, the previous result is returned, which is false before the first
        // successful check.
        return online;
    }
}
