/*
 * Stand-in for the ad network SDK's initialisation status; the app reads nothing from it.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
