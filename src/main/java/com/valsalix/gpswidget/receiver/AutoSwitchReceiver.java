/*
 * Turns tracking off when its broadcast arrives. It clears the stored running flag, stops the
 * location listener service and the keep-alive alarm, then pushes the stored values to the widget.
 */
package com.valsalix.gpswidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.utility.App;
import com.valsalix.gpswidget.utility.UpdateView;
import com.valsalix.gpswidget.utility.Utility;

public class AutoSwitchReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		ShareDatabase database = ShareDatabase.getInstance(context);
		database.setRunning(false);
		Utility.stopGpsListenerService(context);
		App.stopAlarmManager();
		UpdateView.pushUpdate(database);
	}
}
