/*
 * Static helpers for the widget: time formatting, GPS, network and permission checks, and intents
 * for opening a map or sharing the position. setRunning ties the parts together: it stores the
 * on/off flag in ShareDatabase, redraws the widget through UpdateView, then starts or stops the
 * LocationListener service and the App alarm. The share text and map link both read the latest
 * stored position from ShareDatabase.
 */
package com.valsalix.gpswidget.utility;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.service.LocationListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

public class Utility {
    public static String getCurrentDatetime() {
        Calendar c = Calendar.getInstance();
        // Month/day/year with a 12-hour hour without a leading zero and an AM/PM marker; the US
        // locale keeps the marker in English.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
        return df.format(c.getTime());
    }

    public static boolean isGPSEnabled(Context context) {

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location does not count.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkAvailable(final Context context) {
        try {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            if (connectivityManager != null) {
                // Before Android M the connection type comes from NetworkInfo, and from M on from
                // NetworkCapabilities; in both paths only Wi-Fi or cellular counts, so another
                // transport such as Ethernet gives false.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        return networkInfo.isConnected()
                                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                                || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                    }
                } else {
                    final Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(network);
                        // A null capabilities result throws here and is caught below, giving
                        // false.
                        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and falls through to false.
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isLocationPermission(Context c) {
        // Only fine location permission is checked.
        return EasyPermissions.hasPermissions(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isMyServiceRunning(final Class<?> serviceClass,
                                             final Context context) {
        boolean running = false;
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by fully qualified class name; on newer Android versions the
            // list holds only this app's own services.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }
        if (running) {
            Log.i("isMyServiceRunning?", "true");
        } else {
            Log.i("isMyServiceRunning?", "false");
        }
        return running;
    }

    //Share Location
    public static String locationString(Context context) {
        String msg;
        String datetimeString = App.app().getResources().getString(R.string.home_datetime);

        // The message has three lines: the date-time label with the stored time, a link caption,
        // and a map URL built from the stored latitude and longitude.
        msg = datetimeString + ":" + ShareDatabase.getInstance(context).getDatetime() + System.getProperty("line.separator");
        msg += App.app().getString(R.string.locationshare_weblink) + System.getProperty("line.separator");
        msg += "http://maps.google.com/maps?ll=" + ShareDatabase.getInstance(context).getLatitude() + "," + ShareDatabase.getInstance(context).getLongitude();

        return msg;
    }

    public static void openGpsMap(Context context, String latitude, String longitude) {
        try {
            // A geo URI centred on the given coordinates at zoom level 17.
            String uri = "geo:" + latitude + "," + longitude + "?z=17";
            Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            map.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The Maps activity is named explicitly, so if that app is absent startActivity throws
            // and the toast below is shown instead.
            map.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            context.startActivity(map);

        } catch (Exception e) {
            Toast.makeText(context, App.app().getString(R.string.utility_installmap), Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareLocation(Context context) {
        String locationText = locationString(context);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, locationText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.locationshare_email_subject));
        shareIntent.setType("text/plain");
        // NEW_TASK is needed because the context may not be an Activity; the chooser that is
        // started carries it too.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.locationshare_via)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Switches the feature on or off, as the settings check box and the widget's power button do:
     * stores it, redraws the widget and starts or stops the listener and the switch-off alarm.
     */
    public static void setRunning(Context c, boolean running) {
        ShareDatabase database = ShareDatabase.getInstance(c);
        // The flag is stored first so pushUpdate reads the new value for the power icon.
        database.setRunning(running);
        UpdateView.pushUpdate(database);
        if (running) {
            startGpsListenerService(c);
            // App.startAlarmManager reads the interval setting, and with setting code 1 it cancels
            // the alarm instead.
            App.startAlarmManager();
        } else {
            stopGpsListenerService(c);
            App.stopAlarmManager();
        }
    }

    public static void startGpsListenerService(Context c) {
        Intent intent = new Intent(c, LocationListener.class);
        intent.setAction(GlobalVariables.START_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground within the system time limit.
            c.startForegroundService(intent);
        } else {
            c.startService(intent);
        }
    }

    public static void stopGpsListenerService(Context c) {
        Intent intent = new Intent(c, LocationListener.class);
        intent.setAction(GlobalVariables.STOP_ACTION);
        // stopService matches by component and does not deliver this intent to the service, so the
        // STOP action is not seen by it.
        c.stopService(intent);
    }

}
