package com.valsalix.gpswidget.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.service.LocationListener;
import com.valsalix.gpswidget.ui.SettingsActivity;

import org.junit.Test;

public class GPSWidgetProviderTest extends AppTest {

    private void click(int widget, int button) {
        widget(widget).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsStoredValuesAndItsButtonsWork() {
        store().setLatitude("48.8584");
        store().setLongitude("2.2945");
        store().setAltitude("35");
        store().setAccuracy("7");
        store().setDateTime("12/17/2026 6:49 PM");
        store().setAddress("Champ de Mars, Paris");
        int widget = placeWidget();
        // Coordinates gain a degree sign, and altitude and accuracy gain a " m" suffix; the date
        // and address are shown exactly as stored.
        assertEquals("48.8584°", widgetText(widget, R.id.layout_latitude_value));
        assertEquals("2.2945°", widgetText(widget, R.id.layout_longitude_value));
        assertEquals("35 m", widgetText(widget, R.id.layout_altitude_value));
        assertEquals("7 m", widgetText(widget, R.id.layout_accuracy_value));
        assertEquals("12/17/2026 6:49 PM", widgetText(widget, R.id.layout_datetime_value));
        assertEquals("Champ de Mars, Paris", widgetText(widget, R.id.layout_address_value));
        assertEquals(R.drawable.ic_menu_power_on, widgetPowerIcon(widget));

        // Power toggles the feature. The first press stops LocationListener, shows the off icon
        // and cancels the alarm. The second starts the service again with the default 900000 ms
        // (15 minute) alarm.
        click(widget, R.id.btn_power);
        assertFalse(store().getRunning());
        assertEquals(R.drawable.ic_menu_power_off, widgetPowerIcon(widget));
        assertEquals(LocationListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(autoSwitchAlarm());

        click(widget, R.id.btn_power);
        assertTrue(store().getRunning());
        assertEquals(R.drawable.ic_menu_power_on, widgetPowerIcon(widget));
        assertEquals(LocationListener.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(900000, autoSwitchAlarm().interval);

        // The settings, map and share buttons start their activities outside any activity, so each
        // is read from the application's shadow.
        click(widget, R.id.btn_setting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(widget, R.id.btn_viewmap);
        // The map intent is a geo: URI with the stored latitude and longitude at zoom level 17.
        assertEquals("geo:48.8584,2.2945?z=17", shadowOf(app).getNextStartedActivity().getDataString());
        // Share wraps a text intent in a chooser. Only the end of its text is checked, a maps link
        // with the same coordinates, so any text before the link may change freely.
        click(widget, R.id.btn_viewshare);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://maps.google.com/maps?ll=48.8584,2.2945"));
    }
}
