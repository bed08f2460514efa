package com.valsalix.gpswidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valsalix.gpswidget.utility.App;
import com.valsalix.gpswidget.utility.Utility;

/**
 * Fired by the repeating alarm set in BootJobIntentService. It starts the listener service and
 * registers a receiver for configuration changes, once while the process lives.
 */
public class KeepAlive extends BroadcastReceiver {
	private static OrientationListener listener = null;

	public void onReceive(Context context, Intent intent) {
		Utility.startGpsListenerService(context);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		if (listener == null) {
			listener = new OrientationListener();
			App.app().registerReceiver(listener, intentFilter);
		}
	}
}
