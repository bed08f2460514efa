package com.valsalix.gpswidget.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.ui.SettingsActivity;
import com.valsalix.gpswidget.utility.GlobalVariables;
import com.valsalix.gpswidget.utility.UpdateView;
import com.valsalix.gpswidget.utility.Utility;

/**
 * Home-screen widget. UpdateView draws it; its four buttons come back here as broadcasts with the
 * GlobalVariables actions.
 */
public class GPSWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		UpdateView.pushUpdate(ShareDatabase.getInstance(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		ShareDatabase database = ShareDatabase.getInstance(context);
		String action = intent.getAction();

		if (GlobalVariables.strPowerKEY.equals(action)) {
			// Turns the feature off when it runs and on when it doesn't, as the settings check box.
			Utility.setRunning(context, !database.getRunning());
		}
		else if (GlobalVariables.strSettingKEY.equals(action)) {
			Intent settings = new Intent(context, SettingsActivity.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settings);
		}
		else if (GlobalVariables.strMapKEY.equals(action)) {
			Utility.openGpsMap(context, database.getLatitude(), database.getLongitude());
		}
		else if (GlobalVariables.strSharingKEY.equals(action)) {
			Utility.shareLocation(context);
		}
	}
}
