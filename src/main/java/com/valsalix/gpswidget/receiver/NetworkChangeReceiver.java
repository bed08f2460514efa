/*
 * Reacts to connectivity changes by matching the status text from NetworkUtil. Losing the
 * connection stops the location listener service, and gaining Wi-Fi or mobile data restarts it
 * only while the stored running flag is set.
 */
package com.valsalix.gpswidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.utility.NetworkUtil;
import com.valsalix.gpswidget.utility.Utility;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		String status = NetworkUtil.getConnectivityStatusString(context);

		if (status != "Wifi enabled" && status != "Mobile data enabled") {
			if (status != "Not connected to Internet") {
				// Any other status text leaves the service as it is.
				return;
			}
			Utility.stopGpsListenerService(context);
		}
		else if (ShareDatabase.getInstance(context).getRunning()) {
			Utility.stopGpsListenerService(context);
			Utility.startGpsListenerService(context);
		}
	}
}
