/*
 * Holds the running Application in a static field so static helpers anywhere in the app can reach
 * a Context, and schedules or cancels a repeating wake-up alarm that broadcasts to
 * AutoSwitchReceiver. The alarm period comes from a stored setting code read from PresDatabase.
 * onCreate must have run before any static method here is called, since each one goes through the
 * stored instance.
 */
package com.valsalix.gpswidget.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.multidex.MultiDexApplication;

import com.valsalix.gpswidget.database.PresDatabase;
import com.valsalix.gpswidget.receiver.AutoSwitchReceiver;

public final class App extends MultiDexApplication {

    private static App instance;

    public static App app() {
        return App.instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Until this runs, app() returns null and every static method below would fail on it.
        App.instance = this;
    }

    public static void startAlarmManager() {
        // The database is opened before reading, so the setting can be read even when no other
        // screen has opened it yet.
        PresDatabase.openDataBase(App.app().getApplicationContext());
        int type = PresDatabase.getGPSInterval();
        // Codes map to periods in milliseconds, e.g. 2 gives 300000 (5 minutes) and 10 gives
        // 36000000 (10 hours); code 1 cancels the alarm, and any code outside 1 to 10 leaves the
        // current alarm as it is.
        switch (type) {
            case 1:
                stopAlarmManager();
                break;
            case 2:
                startAlarmManager(300000);
                break;
            case 3:
                startAlarmManager(600000);
                break;
            case 4:
                startAlarmManager(900000);
                break;
            case 5:
                startAlarmManager(1800000);
                break;
            case 6:
                startAlarmManager(3600000);
                break;
            case 7:
                startAlarmManager(7200000);
                break;
            case 8:
                startAlarmManager(14400000);
                break;
            case 9:
                startAlarmManager(28800000);
                break;
            case 10:
                startAlarmManager(36000000);
                break;
        }
    }

    public static void startAlarmManager(int interval) {

        Intent intent = new Intent(App.instance, AutoSwitchReceiver.class);
        // Request code 0 with the same receiver class makes this the same PendingIntent each time,
        // so stopAlarmManager can target it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(App.instance, 0, intent, 0);
        final AlarmManager am = (AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE);

        // The first broadcast comes one interval after now on the elapsed clock, waking the
        // device; scheduling again with a matching PendingIntent replaces the earlier alarm rather
        // than adding one.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, pendingIntent);
    }

    public static void stopAlarmManager() {
        Intent intent = new Intent(App.instance.getApplicationContext(), AutoSwitchReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                App.instance.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager)
                App.instance.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
