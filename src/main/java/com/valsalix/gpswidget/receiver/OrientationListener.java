package com.valsalix.gpswidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.utility.UpdateView;

/**
 * Registered by KeepAlive for configuration changes: redraws the widget from the stored values.
 */
public class OrientationListener extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		UpdateView.pushUpdate(ShareDatabase.getInstance(context));
	}
}
