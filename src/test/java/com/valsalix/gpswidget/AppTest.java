package com.valsalix.gpswidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.receiver.AutoSwitchReceiver;
import com.valsalix.gpswidget.receiver.KeepAlive;
import com.valsalix.gpswidget.service.LocationListener;
import com.valsalix.gpswidget.widget.GPSWidgetProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a fresh store per test, and the host parts Robolectric leaves out (the
 * launcher's update by provider, the geocoding server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.WidgetHost.class, AppTest.GeocodingServer.class})
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshStore() throws Exception {
        Field instance = ShareDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field listener = KeepAlive.class.getDeclaredField("listener");
        listener.setAccessible(true);
        listener.set(null, null);
        app = RuntimeEnvironment.getApplication();
        GeocodingServer.addressLine = null;
        GeocodingServer.onMainThread = false;
    }

    protected ShareDatabase store() {
        return ShareDatabase.getInstance(app);
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    protected void gps(boolean enabled) {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** The next service start or stop the app asked for, or null. */
    protected Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Places the home-screen widget, as the launcher does; returns its id. */
    protected int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(GPSWidgetProvider.class, R.layout.ui_gpswidget);
    }

    /** The service intent is the location listener's, with the given action. */
    protected static void assertService(String action, Intent service) {
        assertEquals(LocationListener.class.getName(), service.getComponent().getClassName());
        assertEquals(action, service.getAction());
    }

    protected View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    protected String widgetText(int id, int viewId) {
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    protected int widgetPowerIcon(int id) {
        return shadowOf(((ImageView) widget(id).findViewById(R.id.btn_power)).getDrawable()).getCreatedFromResId();
    }

    /** The repeating alarm that switches the feature off, or null when none is set. */
    protected ShadowAlarmManager.ScheduledAlarm autoSwitchAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (AutoSwitchReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while rx io threads finish their work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The launcher's part of AppWidgetManager.updateAppWidget(ComponentName, RemoteViews). */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The geocoding server: one address line for any point, when a test sets it. */
    @Implements(Geocoder.class)
    public static class GeocodingServer {
        public static String addressLine;
        /** Whether a blocking lookup was made on the main thread. */
        public static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            List<Address> addresses = new ArrayList<>();
            if (addressLine != null) {
                Address address = new Address(Locale.US);
                address.setAddressLine(0, addressLine);
                addresses.add(address);
            }
            return addresses;
        }
    }
}
