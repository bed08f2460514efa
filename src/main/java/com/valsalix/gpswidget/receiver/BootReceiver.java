package com.valsalix.gpswidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsalix.gpswidget.service.BootJobIntentService;

/**
 * Declared for the boot-completed broadcast; the work (keep-alive alarm, listener start) is done by
 * BootJobIntentService.
 */
public class BootReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		BootJobIntentService.enqueueWork(context, intent);
	}
}
