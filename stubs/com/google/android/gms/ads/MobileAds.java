/*
 * Stand-in for the ad network's SDK entry point: initialising logs it and reports completion at
 * once; no ad network is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialized (stand-in, no ads)");
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
