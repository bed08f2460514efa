/*
 * Runs a foreground service that tracks the device location through the fused location provider
 * and stores each fix in ShareDatabase as formatted coordinates, an address and an altitude. It
 * then pushes the fix to the widget and the notification. onCreate posts the foreground
 * notification and makes a main-thread Handler, then loads the database on an io thread. Only when
 * that load completes are the location client and callback created, the last known location
 * fetched and periodic updates requested. Each fix goes through updateLocation on rx's single
 * thread. onStartCommand refreshes the notification and starts a network elevation lookup for the
 * start and update actions, and tears tracking down for the stop action.
 */
package com.valsalix.gpswidget.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.rx.DisposableManager;
import com.valsalix.gpswidget.utility.GlobalVariables;
import com.valsalix.gpswidget.utility.NetStatus;
import com.valsalix.gpswidget.utility.UpdateView;
import com.valsalix.gpswidget.utility.Utility;
import com.valsalix.gpswidget.widget.GPSWidgetProvider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class LocationUpdatesService extends Service {

    /**
     * The entry point to the Fused Location Provider.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Both are assigned only in the onComplete of the database load, so requestLocationUpdates can
     * run only after that point.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private NotificationManager notificationManager;

    /**
     * Created in onCreate, which runs on the main thread, so runnables that updateAltitude posts
     * from an io thread update the widget on the main thread.
     */
    private Handler handler = null;

    /**
     * Altitude text in whole metres. updateAltitude writes it on an io thread and updateLocation
     * on the single thread, and updateLocation copies it into the database.
     */
    private String altitude = "";

    /**
     * Stays null until loadDatabase runs on an io thread, which is why buildNotification and
     * onStartCommand check it before use.
     */
    private ShareDatabase database = null;

    /**
     * Returns -1 when the response has no <height> element or the request fails, and
     * updateAltitude stores no negative value. Only the first <height> in the response is parsed.
     */
    private double fetchElevation(String latitude, String longitude) {
        double result = -1;
        try {
            String url = "https://open.mapquestapi.com/elevation/v1/profile?key=YOUR_MAPQUEST_API_KEY&outFormat=xml&latLngCollection=" + latitude + "," + longitude;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder totalOutput = new StringBuilder();
                String line;
                // readLine drops line breaks, so the joined text is searched as one string even if
                // the tag spans lines the server split.
                while ((line = r.readLine()) != null) {
                    totalOutput.append(line);
                }
                if (totalOutput.indexOf("<height>") != -1) {
                    // For a response holding "<height>123.4</height>", startIndex lands just past
                    // the opening tag and the substring is "123.4", which parses to 123.4.
                    int startIndex = totalOutput.indexOf("<height>") + "<height>".length();
                    int stopIndex = totalOutput.indexOf("</height>");
                    result = Double.parseDouble(totalOutput.substring(startIndex, stopIndex));
                }
                r.close();
            } catch (Exception e) {
                // a failed lookup returns -1, so the stored altitude stays
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on an io thread from startAltitudeUpdate, and only when NetStatus reports the device
     * online. The cast truncates, so 123.9 becomes 123. Any negative value, including -1 from a
     * failed lookup, skips the store and the widget update. The emitter completes whether or not
     * the lookup ran, unless it was already disposed.
     */
    private void updateAltitude(ObservableEmitter emitter) {
        if (NetStatus.getInstance(this).isOnline(this)) {
            try {
                int altitude = (int) fetchElevation(database.getLatitude(), database.getLongitude());
                if (altitude >= 0) {
                    String altitudeStr = String.valueOf(altitude);
                    database.setAltitude(altitudeStr);
                    this.altitude = altitudeStr;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The fresh RemoteViews sets only the altitude text, and
                                // updateAppWidget with the provider's ComponentName applies it to
                                // every instance of GPSWidgetProvider.
                                RemoteViews mainLayout = new RemoteViews(getPackageName(), R.layout.ui_gpswidget);
                                mainLayout.setTextViewText(R.id.layout_altitude_value, altitudeStr + getString(R.string.distance_meter));
                                ComponentName componentName = new ComponentName(LocationUpdatesService.this, GPSWidgetProvider.class);
                                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(LocationUpdatesService.this);
                                appWidgetManager.updateAppWidget(componentName, mainLayout);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    private void startAltitudeUpdate() {
        try {
            // Observable.create defers updateAltitude until subscription, and subscribeOn moves it
            // to an io thread. The empty subscribe ignores the outcome, and DisposableManager
            // holds the Disposable so onDestroy can cancel it.
            Observable observable = Observable.create(emitter -> updateAltitude(emitter));
            DisposableManager.add(observable.subscribeOn(Schedulers.io()).subscribe());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createLocationRequest() {
        // Create the location request to start receiving updates
        locationRequest = new LocationRequest();
        // A fix is asked for about every 10 s. The 5 s fastest interval caps delivery when other
        // requests produce fixes sooner, so updateLocation runs at most about every 5 s.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by the intents
        // handled in onStartCommand.
        return null;
    }

    private void fetchLastLocation() {
        try {
            // The cached last location gives a value before the first periodic fix; a null result,
            // meaning nothing is cached, is skipped. The listener runs on the main thread, so the
            // work moves to the single thread, where it queues in order with periodic fixes.
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location location = task.getResult();
                        Schedulers.single().scheduleDirect(() -> updateLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy()));
                    }
                }
            });
        } catch (SecurityException unlikely) {

        }
    }

    private void initLocationTracking() {
        try {
            // loadDatabase runs on an io thread, and observeOn makes onComplete run on the main
            // thread, where the client, the callback and the request are set up. If the load
            // throws, onError runs instead of onComplete, so no location updates are requested.
            Observable<Boolean> observable = Observable.create(emitter -> loadDatabase(emitter));
            DisposableManager.add(observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Boolean>() {
                        @Override
                        public void onNext(@NonNull Boolean isSuccess) {

                        }

                        @Override
                        public void onError(@NonNull Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            fusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationUpdatesService.this);
                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    super.onLocationResult(locationResult);

                                    Location location = locationResult.getLastLocation();
                                    // updateLocation geocodes over the network, so each fix goes
                                    // to rx's single thread, in order.
                                    Schedulers.single().scheduleDirect(() -> updateLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy()));
                                }
                            };
                            // The request must exist before requestLocationUpdates uses it. The
                            // last-location fetch is queued first so its result can land before
                            // the periodic fixes.
                            createLocationRequest();
                            fetchLastLocation();
                            requestLocationUpdates();
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step checks isDisposed, so a subscription disposed in onDestroy stops before the field
     * is set or anything is emitted.
     */
    private void loadDatabase(ObservableEmitter emitter) {
        if (!emitter.isDisposed()) {
            database = ShareDatabase.getInstance(LocationUpdatesService.this);
        }
        if (!emitter.isDisposed()) {
            emitter.onNext(true);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    /**
     * Rebuilds the whole notification from the database each time. It is called on the main thread
     * from onCreate and onStartCommand, and on the single thread after each fix. Before the
     * database loads, the geo URI is empty and the text views keep the layout's defaults.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder result = null;
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once, and only on API 26+, where channels exist. Later
            // calls reuse it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID) == null) {
                CharSequence name = getString(R.string.app_name);

                NotificationChannel channel = new NotificationChannel(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.setSound(null, null);

                notificationManager.createNotificationChannel(channel);
            }

            RemoteViews mainLayout = new RemoteViews(getPackageName(), R.layout.layout_notification);
            String placeUri = "";
            if (database != null) {
                placeUri = "geo:" + database.getLatitude() + "," + database.getLongitude() + "?z=17";
            }
            // With stored coordinates 12.5 and -3.25, the URI is "geo:12.5,-3.25?z=17", which asks
            // for zoom 17. setClassName aims the intent straight at the Google Maps activity
            // instead of letting the system choose.
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(placeUri));
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (database != null) {
                mainLayout.setTextViewText(R.id.layout_latitude_value, database.getLatitude() + "\u00b0");
                mainLayout.setTextViewText(R.id.layout_longitude_value, database.getLongitude() + "\u00b0");
                mainLayout.setTextViewText(R.id.layout_datetime_value, database.getDatetime());
                mainLayout.setTextViewText(R.id.layout_address_value, database.getAddress());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26+ needs the channel id created above, while older versions use the
                // one-argument constructor.
                result = new NotificationCompat.Builder(this, GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID);
            } else {
                result = new NotificationCompat.Builder(this);
            }
            result.setContent(mainLayout)
                    .setSmallIcon(R.drawable.ic_gps_icon)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setSound(null)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.build();
    }

    private void startForegroundNotification() {
        try {
            // Reusing the id on each call replaces the existing foreground notification in place
            // instead of adding a new one.
            startForeground(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_ID, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the single thread and blocks on the Geocoder's network lookup. An altitude of
     * exactly 0 falls back to the stored altitude. A latitude or longitude of exactly 0 counts as
     * no fix, and both are replaced by the stored values parsed from text. If anything before the
     * address lookup throws, the method returns without touching the database, because lat, lng
     * and acc may be unset.
     */
    private void updateLocation(double latitude, double longitude, double altitude, float accuracy) {
        String acc;
        String lat;
        String lng;
        String address = "";
        try {
            acc = String.valueOf((int) accuracy);
            if (altitude != 0) {
                this.altitude = String.valueOf((int) altitude);
            } else {
                this.altitude = database.getAltitude();
            }
            if (latitude == 0 || longitude == 0) {
                latitude = Double.parseDouble(database.getLatitude());
                longitude = Double.parseDouble(database.getLongitude());
            }
            // The pattern gives at most six decimals and drops trailing zeros, e.g. 1.23456789
            // becomes "1.234568" and 12.5 becomes "12.5". Locale.US keeps the decimal point in every
            // locale.
            DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
            lat = df.format(latitude);
            lng = df.format(longitude);

            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this);
            try {
                addresses = geocoder.getFromLocation(latitude, longitude, 2);
                if (addresses != null && addresses.size() > 0) {
                    int maxLines = addresses.get(0).getMaxAddressLineIndex();
                    if (-1 != maxLines) {
                        for (int i = 0; i <= maxLines; i++) {
                            try {
                                address += addresses.get(0).getAddressLine(i);
                                if (i < maxLines) {
                                    address += ", ";
                                }
                            } catch (Exception e) {
                                // keep the lines collected so far
                                break;
                            }
                        }
                    } else {
                        address = addresses.get(0).getFeatureName() + ", " + addresses.get(0).getSubAdminArea() + ", " + addresses.get(0).getAdminArea();
                    }
                }
            } catch (Exception e) {
                // Any Geocoder failure clears a partly built address, so the stored address is
                // kept below.
                address = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            if (address.equals("")) address = database.getAddress();

            String datetime = Utility.getCurrentDatetime();

            // All fields are written before pushUpdate and the notification rebuild, so both read
            // the same new fix.
            database.setLatitude(lat);
            database.setLongitude(lng);
            database.setAccuracy(acc);
            database.setAltitude(this.altitude);
            database.setAddress(address);
            database.setDateTime(datetime);

            // Pass the update to the UI
            UpdateView.pushUpdate(database);
            startForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // Posting the notification before the database load, while database is still null, puts
        // the service in the foreground at once with layout-default text.
        startForegroundNotification();
        super.onCreate();
        handler = new Handler();
        initLocationTracking();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String act = intent.getAction();
                if (act != null) {
                    switch (act) {
                        case GlobalVariables.START_ACTION:
                        case GlobalVariables.UPDATE_ACTION:
                            startForegroundNotification();
                            if (database != null) {
                                startAltitudeUpdate();
                                UpdateView.pushUpdate(database);
                            }
                            break;
                        case GlobalVariables.STOP_ACTION:
                            removeLocationUpdates();
                            stopForeground(true);
                            stopSelf();
                            return START_NOT_STICKY;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        // Disposing cancels pending rx work, such as a database load or altitude lookup that has
        // not finished.
        DisposableManager.dispose();
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void removeLocationUpdates() {
        try {
            // Removing the callback also stops the service, so this is not a pause. The client is
            // null until the database load completes.
            if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
            stopSelf();
        } catch (SecurityException unlikely) {
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    public void requestLocationUpdates() {
        try {
            // Looper.myLooper() is the caller's looper. This is called only from the main-thread
            // onComplete, so location callbacks arrive on the main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
        }
    }
}
