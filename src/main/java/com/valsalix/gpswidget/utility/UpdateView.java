/*
 * Rebuilds the whole home-screen widget view from the values stored in ShareDatabase and pushes it
 * to every placed widget of GPSWidgetProvider. Each of the four buttons gets a broadcast
 * PendingIntent back to the provider, with its own action and request code, so the provider can
 * tell the clicks apart. Text fields show the stored position, accuracy, time and address, and the
 * power icon follows the stored running flag. Nothing is patched incrementally, so every call sets
 * every field.
 */
package com.valsalix.gpswidget.utility;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.widget.GPSWidgetProvider;

public class UpdateView {


    /**
     * Relies on App.app() for context, so App.onCreate must already have run.
     */
    public static void pushUpdate(final ShareDatabase sharedatabase) {
        RemoteViews rv = new RemoteViews(App.app().getPackageName(), R.layout.ui_gpswidget);

        //power button
        Intent button_intent = new Intent(App.app(), GPSWidgetProvider.class);
        button_intent.setAction(GlobalVariables.strPowerKEY);
        // Request codes 1 to 4 plus distinct actions keep the four PendingIntents separate; flags
        // 0 reuse an existing matching one.
        PendingIntent power_intent = PendingIntent.getBroadcast(App.app(), 1, button_intent, 0);
        rv.setOnClickPendingIntent(R.id.btn_power, power_intent);

        //setting button
        Intent setting_intent = new Intent(App.app(), GPSWidgetProvider.class);
        setting_intent.setAction(GlobalVariables.strSettingKEY);
        PendingIntent pending_setting = PendingIntent.getBroadcast(App.app(), 2, setting_intent, 0);
        rv.setOnClickPendingIntent(R.id.btn_setting, pending_setting);

        //map button
        Intent map_intent = new Intent(App.app(), GPSWidgetProvider.class);
        map_intent.setAction(GlobalVariables.strMapKEY);
        PendingIntent map_pending = PendingIntent.getBroadcast(App.app(), 3, map_intent, 0);
        rv.setOnClickPendingIntent(R.id.btn_viewmap, map_pending);

        //location sharing button
        Intent sharing_intent = new Intent(App.app(), GPSWidgetProvider.class);
        sharing_intent.setAction(GlobalVariables.strSharingKEY);
        PendingIntent sharing_pending = PendingIntent.getBroadcast(App.app(), 4, sharing_intent, 0);
        rv.setOnClickPendingIntent(R.id.btn_viewshare, sharing_pending);

        // Latitude and longitude get a degree sign appended.
        rv.setTextViewText(R.id.layout_latitude_value, sharedatabase.getLatitude() + "\u00B0");
        rv.setTextViewText(R.id.layout_longitude_value, sharedatabase.getLongitude() + "\u00B0");
        // Altitude and accuracy get the meter suffix from the string resources.
        rv.setTextViewText(R.id.layout_altitude_value, sharedatabase.getAltitude() + App.app().getString(R.string.distance_meter));
        rv.setTextViewText(R.id.layout_accuracy_value, sharedatabase.getAccuracy() + App.app().getString(R.string.distance_meter));
        rv.setTextViewText(R.id.layout_datetime_value, sharedatabase.getDatetime());
        rv.setTextViewText(R.id.layout_address_value, "");
        // The field is cleared and then set; the later call decides the text shown.
        rv.setTextViewText(R.id.layout_address_value, sharedatabase.getAddress());

        // Utility.setRunning stores the flag before calling here, so the icon shows the new state.
        if (sharedatabase.getRunning()) {
            rv.setImageViewResource(R.id.btn_power, R.drawable.ic_menu_power_on);
        } else {
            rv.setImageViewResource(R.id.btn_power, R.drawable.ic_menu_power_off);
        }

        ComponentName provider = new ComponentName(App.app(), GPSWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(App.app());
        // Updating by ComponentName applies the same views to every instance of this widget.
        appWidgetManager.updateAppWidget(provider, rv);
    }
}
