/*
 * Fires the alarm that switches the feature off, then checks each effect: the running flag, the
 * stopped listener service, the cancelled alarm and the widget's power icon.
 */
package com.valsalix.gpswidget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.service.LocationListener;
import com.valsalix.gpswidget.utility.App;

import org.junit.Test;

public class AutoSwitchReceiverTest extends AppTest {

    @Test
    public void alarmSwitchesTheFeatureOff() throws Exception {
        int widget = placeWidget();
        // Sets the repeating alarm that autoSwitchAlarm finds by its AutoSwitchReceiver target; a
        // fresh store reads as running, hence the "on" icon.
        App.startAlarmManager();
        assertEquals(R.drawable.ic_menu_power_on, widgetPowerIcon(widget));

        autoSwitchAlarm().operation.send();
        // The broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(store().getRunning());
        assertEquals(LocationListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(autoSwitchAlarm());
        assertEquals(R.drawable.ic_menu_power_off, widgetPowerIcon(widget));
    }
}
