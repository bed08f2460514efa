/*
 * Drives SettingsActivity under Robolectric and checks how its first list row, stored as
 * SHOW_NOTIFICATION, and the GPSWIDGET_INTERVAL code control four things: the running flag, the
 * widget's power icon, the LocationListener service and the auto-switch alarm. Preferences are
 * written with commit(), so each value is stored before the activity reads it. The test expects
 * interval changes to take effect when the activity pauses, so each interval check follows
 * pause().
 */
package com.valsalix.gpswidget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.service.LocationListener;
import com.valsalix.gpswidget.utility.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends AppTest {

    /**
     * Writes the interval as its list code, not as milliseconds, and writes it synchronously, so
     * the following pause() already sees it.
     */
    private void interval(String code) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("GPSWIDGET_INTERVAL", code).commit();
    }

    @Test
    public void checkBoxSwitchesTheFeatureAndTheIntervalReschedulesTheAlarm() {
        int widget = placeWidget();
        // The feature is stored as off before the activity is built, so the true running flag
        // checked next can only come from setup().
        store().setRunning(false);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        assertTrue(store().getRunning());
        assertEquals(R.drawable.ic_menu_power_on, widgetPowerIcon(widget));
        Intent started = nextStartedService();
        assertEquals(LocationListener.class.getName(), started.getComponent().getClassName());
        assertEquals(GlobalVariables.START_ACTION, started.getAction());
        // The default interval makes the alarm repeat every 900000 ms, that is 15 minutes.
        assertEquals(900000, autoSwitchAlarm().interval);

        // Position 0 is the check box, so this click turns SHOW_NOTIFICATION off, which stops the
        // service, shows the off icon and cancels the alarm; the second click restores all of it.
        settings.getListView().performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOW_NOTIFICATION", true));
        assertFalse(store().getRunning());
        assertEquals(R.drawable.ic_menu_power_off, widgetPowerIcon(widget));
        assertEquals(LocationListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(autoSwitchAlarm());

        settings.getListView().performItemClick(null, 0, 0);
        assertTrue(store().getRunning());
        assertEquals(900000, autoSwitchAlarm().interval);

        // Code "2" reschedules the alarm to 300000 ms (5 minutes) on pause, while code "1" below
        // leaves no alarm at all.
        interval("2");
        controller.pause();
        assertEquals(300000, autoSwitchAlarm().interval);

        // The activity is resumed first so that the next pause() is a real transition that applies
        // the new code.
        controller.resume();
        interval("1");
        controller.pause();
        assertNull(autoSwitchAlarm());
    }

    @Test
    public void openingWithTheCheckBoxOffStopsTheFeature() {
        // The check box is stored as off before the activity exists, so setup() itself must stop
        // the service, leave the flag false and start nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SHOW_NOTIFICATION", false).commit();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(store().getRunning());
        assertNull(nextStartedService());
        assertEquals(LocationListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
