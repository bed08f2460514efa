/*
 * Runs a foreground service that takes fused location fixes, reverse-geocodes them, stores them in
 * ShareDatabase and refreshes the widget and the ongoing notification. onCreate shows the
 * notification and loads the database on an io thread, and only after that completes are the
 * location client, callback and request built and updates requested. Each fix, like the last known
 * location, reaches saveLocation on rx's single thread, which writes the database, pushes the
 * widget update and rebuilds the notification. Start and update actions also fetch the elevation
 * over HTTP, and the stop action removes updates and stops the service.
 */
package com.valsalix.gpswidget.service;

import android.annotation.SuppressLint;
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
import androidx.annotation.Nullable;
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

/**
 * Foreground service that takes fused location fixes, stores them in ShareDatabase and refreshes
 * the widget and the ongoing notification. startForeground, the builder and cancelNotification
 * share the notification id and channel from GlobalVariables.
 */
public class LocationListener extends Service {
	/**
	 * Built in initLocationClient's onComplete, and until then it and locationClient are null.
	 */
	private LocationCallback locationCallback;
	private FusedLocationProviderClient locationClient;
	private NotificationManager notificationManager;
	private LocationRequest locationRequest;
	/**
	 * Created in onCreate on the main thread, so runnables that updateAltitude posts from an io
	 * thread run on the main looper.
	 */
	private Handler handler = null;
	/**
	 * Last altitude text, written both by updateAltitude on an io thread and by saveLocation on
	 * rx's single thread.
	 */
	private String altitude = "";
	/**
	 * Null until loadDatabase runs. onStartCommand and buildNotification check for that, while the
	 * fix path is only wired up after it is set.
	 */
	private ShareDatabase database = null;

	/**
	 * Runs updateAltitude on an io thread. The subscription goes into DisposableManager so
	 * onDestroy can dispose it, and it emits only completion, no items.
	 */
	private void fetchAltitude() {
		try {
			Observable<Boolean> observable = Observable.create(emitter -> updateAltitude(emitter));
			DisposableManager.add(
				observable.
					subscribeOn(Schedulers.io()).
					subscribe());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks for high-accuracy fixes every 10000 ms, and accepts them as often as every 5000 ms when
	 * faster ones are available.
	 */
	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * On API 26 and later the whole channel is deleted, which also removes its notifications.
	 * Below that only the notification with the shared id is cancelled. Any exception is dropped.
	 */
	private void cancelNotification() {
		try {
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			if(notificationManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notificationManager.deleteNotificationChannel(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID);
				}
				else {
					notificationManager.cancel(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_ID);
				}
			}
		}
		catch (Exception ex) {

		} 
	}

	/**
	 * Blocking HTTP call. It returns -1 when the request fails or the reply has no <height>
	 * element, and updateAltitude stores no negative value.
	 */
	private double queryElevation(String lat, String lng) {
		double elevation = -1;

		try {
			// Asks for an XML elevation profile of the single point lat,lng.
			String query = "https://open.mapquestapi.com/elevation/v1/profile?" +
			"key=YOUR_MAPQUEST_API_KEY" +
			"&outFormat=xml" +
			"&latLngCollection=" + lat + "," + lng;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) new URL(query).openConnection();
				InputStream input = new BufferedInputStream(
					connection.getInputStream());
				BufferedReader bufferedReader =
					new BufferedReader(new InputStreamReader(input));
				StringBuilder response = new StringBuilder();
				String line = null;

				while ((line = bufferedReader.readLine()) != null) {
					response.append(line);
				}
				String height = "<height>";

				// OFFSET is the 8 characters of "<height>", so the substring runs between the
				// first opening and first closing tag: "<height>35.2</height>" gives 35.2.
				if (response.indexOf(height) != -1) {
					final int OFFSET = 8;
					height = response.substring(response.indexOf(height) + OFFSET,
						response.indexOf("</height>"));
					elevation = Double.parseDouble(height);
				}
				bufferedReader.close();
			}
			catch (Exception ex) {}
			finally {
				connection.disconnect();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Stays -1 whenever a step above throws, since neither catch assigns it.
		return elevation;
	}

	/**
	 * Feeds the cached last location, when there is one, through the same saveLocation path as
	 * live fixes. A missing permission is swallowed.
	 */
	@SuppressLint("MissingPermission")
	private void requestLastLocation() {
		try {
			locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
				public void onComplete(@NonNull Task<Location> task) {
					if (task.isSuccessful() && task.getResult() != null) {
						Location result = task.getResult();
						Schedulers.single().scheduleDirect(() -> saveLocation(result.getLatitude(),
									result.getLongitude(), result.getAltitude(), result.getAccuracy()));
					}
				}
			});
		}
		catch (SecurityException ex) {

		}
	}

	/**
	 * Loads the database off the main thread, then builds the client on the main thread. Doing
	 * this in onComplete means no fix reaches saveLocation while database is still null.
	 */
	private void initLocationClient() {
		try {
			Observable<Boolean> observable = Observable.create(emitter -> loadDatabase(emitter));
			DisposableManager.add(
				observable.
					subscribeOn(Schedulers.io()).
					observeOn(AndroidSchedulers.mainThread()).
						subscribeWith(new DisposableObserver<Boolean>() {
							public void onComplete() {
								locationClient = LocationServices.getFusedLocationProviderClient(LocationListener.this);
								locationCallback = new LocationCallback() {
									public void onLocationResult(LocationResult locationResult) {
										super.onLocationResult(locationResult);
										// Only the newest fix of a batch is saved.
										Location result = locationResult.getLastLocation();
										Schedulers.single().scheduleDirect(() -> saveLocation(result.getLatitude(),
													result.getLongitude(), result.getAltitude(), result.getAccuracy()));

									}
								};
								createLocationRequest();
								requestLastLocation();
								// This runs on the main thread, so Looper.myLooper() makes the
								// callbacks arrive on the main looper. They hand each fix to rx's
								// single thread, in order, as saveLocation geocodes over the network.
								requestLocationUpdates();
							}
							public void onNext(@NonNull Boolean aBoolean) {

							}

							// A failed load leaves the client unbuilt, so no fixes are ever
							// requested.
							public void onError(@NonNull Throwable e) {

							}
					}));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on an io thread. When online it looks up the elevation for the stored coordinates and
	 * truncates it to whole meters (35.9 becomes 35). It stores that value and updates only the
	 * widget's altitude text through the main-thread handler. A failed lookup returns -1 and
	 * changes nothing.
	 */
	private void updateAltitude(ObservableEmitter emitter) {
		if (NetStatus.getInstance(this).isOnline(this)) {
			try {
				int value = (int)queryElevation(database.getLatitude(), database.getLongitude());

				if (value >= 0) {
					// The widget shows this lookup's value, even if a fix sets altitude meanwhile.
					final String fetched = String.valueOf(value);
					altitude = fetched;
					database.setAltitude(fetched);
					handler.post(new Runnable() {
						public void run() {
							try {
								RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.ui_gpswidget);
								remoteView.setTextViewText(R.id.layout_altitude_value, fetched + getString(R.string.distance_meter));
								ComponentName name = new ComponentName(LocationListener.this, GPSWidgetProvider.class);
								AppWidgetManager.getInstance(LocationListener.this).updateAppWidget(name, remoteView);				
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Completes even when offline or failing, so the subscription ends either way.
		if (!emitter.isDisposed()) {
			emitter.onComplete();
		}
	}

	/**
	 * Emits one true and then completes. initLocationClient ignores the value and acts only on
	 * completion.
	 */
	private void loadDatabase(ObservableEmitter emitter) {
		if (!emitter.isDisposed()) {
			database = ShareDatabase.getInstance(this);
		}
		if (!emitter.isDisposed()) {
			emitter.onNext(true);
		}
		if (!emitter.isDisposed()) {
			emitter.onComplete();
		}
	}

	/**
	 * Builds the ongoing notification from the stored values. Before the database is loaded, the
	 * text views keep their layout defaults and the tap target is an empty URI.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder notificationBuilder = null;

		try {
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			// Create the notification channel if it does not exist yet
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Created only when missing, with vibration and sound switched off, so later
				// rebuilds reuse it.
				if (notificationManager.getNotificationChannel(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID) == null) {
					String channelName = getString(R.string.app_name);
					NotificationChannel notificationChannel = 
						new NotificationChannel(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
					notificationChannel.enableVibration(false);
					notificationChannel.setSound(null, null);
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
			RemoteViews remoteView = 
				new RemoteViews(getPackageName(), R.layout.layout_notification);
			String data = "";

			if (database != null) {
				// For latitude 48.8584 and longitude 2.2945 this gives geo:48.8584,2.2945?z=17, a
				// map view at zoom 17.
				data = "geo:" + database.getLatitude() + "," + database.getLongitude() + "?z=17";
			}
			Uri uri = Uri.parse(data);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Names the maps app's activity explicitly instead of letting the system choose a
			// handler for the geo URI.
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (database != null) {
				remoteView.setTextViewText(R.id.layout_latitude_value, database.getLatitude() + "°");
				remoteView.setTextViewText(R.id.layout_longitude_value, database.getLongitude() + "°");
				remoteView.setTextViewText(R.id.layout_datetime_value, database.getDatetime());
				remoteView.setTextViewText(R.id.layout_address_value, database.getAddress());
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder = new NotificationCompat.Builder(this, GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_CHANNEL_ID);
			}
			else {
				notificationBuilder = new NotificationCompat.Builder(this);
			}
			// setOnlyAlertOnce keeps the rebuild after each fix from alerting again while the
			// notification is shown.
			notificationBuilder.
				setContent(remoteView).
					setSmallIcon(R.drawable.ic_gps_icon).
						setCategory(NotificationCompat.CATEGORY_SERVICE).
							setOnlyAlertOnce(true).
								setSound(null).
									setOngoing(true).
										setContentIntent(pendingIntent);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.
					setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}						
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return notificationBuilder.build();
	}

	private void showForeground() {
		try {
			// Called again after each save. Reusing the id replaces the visible notification with
			// fresh values.
			startForeground(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_ID, buildNotification());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on rx's single thread, one fix at a time. A height of exactly 0 keeps the stored
	 * altitude. A latitude or longitude of exactly 0 replaces both with the stored coordinates.
	 */
	private void saveLocation(double latitude, double longitude,
		double height, float accuracy) {
		try {
			// Accuracy is truncated to whole meters, so 12.7 becomes "12".
			String coordAccuracy = String.valueOf((int)accuracy);

			if (height != 0) {
				altitude = String.valueOf((int)height);
			}
			else {
				altitude = database.getAltitude();
			}

			if (latitude == 0 || longitude == 0) {
				latitude = Double.parseDouble(database.getLatitude());
				longitude = Double.parseDouble(database.getLongitude());
			}
			String strLatitude, strLongitude;
			// At most four decimals, with trailing zeros dropped: 48.8583701 becomes "48.8584",
			// and 2.5 stays "2.5". Locale.US keeps the decimal point in every locale.
			DecimalFormat format = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
			strLatitude = format.format(latitude);
			strLongitude = format.format(longitude);
			Geocoder geocoder = new Geocoder(this);
			List<Address> addresses;
			String address = "";

			try {
				// Asks for up to two matches but uses only the first. Any failure is swallowed and
				// leaves address empty.
				addresses = geocoder.getFromLocation(latitude, longitude, 2);

				if (addresses != null && addresses.size() > 0) {
					int max = addresses.get(0).getMaxAddressLineIndex();

					if (-1 != max) {
						for (int index = 0; index <= max; index++) {
							try {
								address += addresses.get(0).getAddressLine(index);
								if (index < max) {
									address += ", ";
								}
							}
							catch (Exception ex) {
								break;
							}
						}
					}
					else {
						address = addresses.get(0).getFeatureName() + ", ";
						address += addresses.get(0).getSubAdminArea() + ", ";
						address += addresses.get(0).getAdminArea();
					}
				}
			}
			catch (Exception ex) {}

			// An empty result keeps the stored address rather than blanking it.
			if (address.equals("")) {
				address = database.getAddress();
			}
			String currentDatetime = Utility.getCurrentDatetime();
			// All values are written before pushUpdate receives the database and showForeground
			// rebuilds the notification from it.
			database.setLatitude(strLatitude);
			database.setLongitude(strLongitude);
			database.setAccuracy(coordAccuracy);
			database.setAltitude(altitude);
			database.setAddress(address);
			database.setDateTime(currentDatetime);

			UpdateView.pushUpdate(database);
			showForeground();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * showForeground comes first, while database is still null, so the first notification shows no
	 * values. handler must exist before any altitude lookup posts to it.
	 */
	public void onCreate() {
		showForeground();
		super.onCreate();
		handler = new Handler();
		initLocationClient();
	}

	/**
	 * Tears down in order: the notification channel or notification, location updates, the
	 * foreground state, then the subscriptions held in DisposableManager.
	 */
	public void onDestroy() {
		// Stop foreground service
        try {
			cancelNotification();
			removeLocationUpdates();
			stopForeground(true);
			stopSelf();
			DisposableManager.dispose();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Start and update actions refresh the notification. Once the database is loaded, they also
	 * fetch the altitude and push the widget. The stop action repeats onDestroy's teardown and
	 * returns START_NOT_STICKY so the system does not recreate the service. Otherwise it returns
	 * START_STICKY, including for a null intent or an unknown action.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null && intent.getAction() != null) {
				String action = intent.getAction();
				switch (action) {
					case GlobalVariables.START_ACTION:
					case GlobalVariables.UPDATE_ACTION: {
						showForeground();
						if (database != null) {
							fetchAltitude();
							UpdateView.pushUpdate(database);
						}
						break;
					}
					case GlobalVariables.STOP_ACTION: {
						cancelNotification();
						removeLocationUpdates();
						stopForeground(true);
						stopSelf();
						return Service.START_NOT_STICKY;
					}				
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return START_STICKY;
	}

	/**
	 * Also stops the service itself, whether or not the client was ever built.
	 */
	@SuppressLint("MissingPermission")
	public void removeLocationUpdates() {
		try {
			// The client is null until the database load completes.
			if (locationClient != null) {
				locationClient.removeLocationUpdates(locationCallback);
			}
			stopSelf();
		}
		catch (SecurityException unlikely) {

		}
	}

	/**
	 * Needs locationClient, locationRequest and locationCallback already set, which
	 * initLocationClient's onComplete does just before calling it. A missing permission is
	 * swallowed.
	 */
	@SuppressLint("MissingPermission")
	public void requestLocationUpdates() {
		try {
			locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
		}
		catch (SecurityException ex) {

		}
	}
}
