/*
 * Runs the location service under Robolectric. It starts in the foreground and follows the GPS
 * provider. Each new position is stored and drawn on the widget and in the notification. An update
 * request looks the altitude up online, and a stop or destroy removes the location listeners.
 */
package com.valsalix.gpswidget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.utility.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import elevation.ElevationServer;

import java.time.Duration;

public class LocationListenerTest extends AppTest {

    /** Starts the service as Utility does and waits until it follows the GPS provider. */
    private ServiceController<LocationListener> startService() throws InterruptedException {
        grantLocation();
        gps(true);
        // Created and started with START_ACTION as one command with start id 1; later commands on
        // the same controller use id 2.
        ServiceController<LocationListener> service = Robolectric.buildService(LocationListener.class,
                new Intent(app, LocationListener.class).setAction(GlobalVariables.START_ACTION)).create().startCommand(0, 1);
        // Polls with waitFor until a GPS listener is registered, and fails after about four
        // seconds (200 rounds of 20 ms).
        waitFor(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        return service;
    }

    private static Location fix(double latitude, double longitude, double altitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        // Stamped with the current elapsed realtime, so the position is as recent as the clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String notificationText(Notification notification, int id) {
        // Inflates the notification's custom RemoteViews to read one of its TextViews.
        View view = notification.contentView.apply(org.robolectric.RuntimeEnvironment.getApplication(), null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A comma locale: stored coordinates still take a decimal point. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void fixesAreStoredAndShownOnTheWidgetAndTheNotification() throws Exception {
        int widget = placeWidget();
        // GeocodingServer answers every point with this address line.
        GeocodingServer.addressLine = "Champ de Mars, Paris";
        // Offline, so no altitude lookup runs beside the fixes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceController<LocationListener> service = startService();
        assertEquals(GlobalVariables.NOTIFICATION_BAR_FOREGROUND_SERVICE_ID, shadowOf(service.get()).getLastForegroundNotificationId());

        // 48.8583701 is stored as "48.8584" and 2.2944813 as "2.2945": four decimals with a point,
        // despite the German locale. The 35.6 m altitude becomes "35" and the 7.9 m accuracy
        // becomes "7", both cut down to whole metres.
        locationManager().simulateLocation(fix(48.8583701, 2.2944813, 35.6, 7.9f));
        waitFor(() -> notificationText(shadowOf(service.get()).getLastForegroundNotification(),
                R.id.layout_latitude_value).equals("48.8584°"));
        // The address lookup blocks, so it must have run off the main thread.
        assertFalse("geocoded on the main thread", GeocodingServer.onMainThread);
        assertEquals("48.8584", store().getLatitude());
        assertEquals("2.2945", store().getLongitude());
        assertEquals("35", store().getAltitude());
        assertEquals("7", store().getAccuracy());
        assertEquals("Champ de Mars, Paris", store().getAddress());
        assertFalse(store().getDatetime().isEmpty());
        assertEquals("48.8584°", widgetText(widget, R.id.layout_latitude_value));
        assertEquals("7 m", widgetText(widget, R.id.layout_accuracy_value));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("48.8584°", notificationText(notification, R.id.layout_latitude_value));
        // Tapping the notification opens the stored point as a geo URI at zoom 17.
        assertEquals("geo:48.8584,2.2945?z=17", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // No height and no address this time: the stored ones stay.
        GeocodingServer.addressLine = null;
        // Advances the main looper's clock ten seconds before the next position is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // An altitude of 0 and an empty geocoder reply leave the stored "35" and the stored
        // address in place; only latitude, longitude and accuracy change.
        locationManager().simulateLocation(fix(51.50072, -0.12462, 0, 3f));
        waitFor(() -> notificationText(shadowOf(service.get()).getLastForegroundNotification(),
                R.id.layout_latitude_value).equals("51.5007°"));
        assertEquals("-0.1246", store().getLongitude());
        assertEquals("35", store().getAltitude());
        assertEquals("3", store().getAccuracy());
        assertEquals("Champ de Mars, Paris", store().getAddress());
        assertEquals("-0.1246°", widgetText(widget, R.id.layout_longitude_value));

        // STOP_ACTION removes every location listener, leaves the foreground and stops the service
        // itself.
        service.withIntent(new Intent(app, LocationListener.class).setAction(GlobalVariables.STOP_ACTION)).startCommand(0, 2);
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void updateLooksTheAltitudeUpOnline() throws Exception {
        // ElevationServer is stopped in the finally block, so a failed assertion does not leave it
        // running.
        ElevationServer elevation = ElevationServer.start();
        try {
            int widget = placeWidget();
            // The lookup uses the stored coordinates, here 27.9881 and 86.925, for which the test
            // expects 8849 m back.
            store().setLatitude("27.9881");
            store().setLongitude("86.925");
            ServiceController<LocationListener> service = startService();
            service.withIntent(new Intent(app, LocationListener.class).setAction(GlobalVariables.UPDATE_ACTION)).startCommand(0, 2);
            // Two waits: the store gets the altitude first, then the widget shows it with its
            // unit.
            waitFor(() -> store().getAltitude().equals("8849"));
            waitFor(() -> widgetText(widget, R.id.layout_altitude_value).equals("8849 m"));

            // Destroying the service without a stop command also removes its listeners.
            service.destroy();
            assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        } finally {
            elevation.stop();
        }
    }

    @Test
    public void aFailedAltitudeLookupKeepsTheStoredAltitude() throws Exception {
        // Started and stopped at once, so the lookup below has no server to answer it.
        ElevationServer.start().stop();
        store().setAltitude("35");
        startService().withIntent(new Intent(app, LocationListener.class).setAction(GlobalVariables.UPDATE_ACTION)).startCommand(0, 2);
        // There is no change to wait for, so a fixed half second gives the lookup time to fail
        // before the stored value is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("35", store().getAltitude());
    }
}
