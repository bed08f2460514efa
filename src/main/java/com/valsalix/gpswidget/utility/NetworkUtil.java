package com.valsalix.gpswidget.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * The strings NetworkChangeReceiver compares with: Wi-Fi, mobile data or no connection. Any
     * other kind of network gives its type name.
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "Not connected to Internet";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi enabled";
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "Mobile data enabled";
        }
        return networkInfo.getTypeName();
    }
}
