/*
 * Reads two user settings, the GPS interval and the notification switch, from the app's default
 * shared preferences through one static handle that openDataBase must set before either getter is
 * called.
 */
package com.valsalix.gpswidget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsalix.gpswidget.utility.StrUtil;

public class PresDatabase {
	private static SharedPreferences preferences;
	public static int getGPSInterval(){
		String strInterval = preferences.getString("GPSWIDGET_INTERVAL", "4");
		return StrUtil.parseInt(strInterval);
	}
	public static boolean isEnableNotification(){
		return preferences.getBoolean("SHOW_NOTIFICATION", true);
	}
	public static void openDataBase(Context cont) {
		preferences = PreferenceManager.getDefaultSharedPreferences(cont);
	}

}
