/*
 * Handles the work queued at boot. It arms a repeating wake-up alarm that broadcasts to KeepAlive
 * and, when location permission is granted, starts the location listener service. enqueueWork is
 * the entry point, and onHandleWork runs the job.
 */
package com.valsalix.gpswidget.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.valsalix.gpswidget.receiver.KeepAlive;
import com.valsalix.gpswidget.utility.GlobalVariables;
import com.valsalix.gpswidget.utility.Utility;

public class BootJobIntentService extends JobIntentService {
	public static void enqueueWork(Context context, Intent work) {
		try {
			// The job id must stay the same for every enqueue of this class. An
			// IllegalArgumentException here is only logged.
			enqueueWork(context, BootJobIntentService.class, GlobalVariables.JOBID_BootReceiver, work);
		}
		catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
	}

	protected void onHandleWork(@NonNull Intent intent) {
		if (intent != null) {
			PendingIntent operation = 
				PendingIntent.getBroadcast(this, 0, new Intent(this, KeepAlive.class), 0);
			AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);

			final long INTERVAL = 1000 * 60 * 5; // 5 minutes
			// Trigger time 0 on the elapsed-realtime clock is already past, so the first KeepAlive
			// broadcast goes out at once and then repeats every 300000 ms (1000 × 60 × 5).
			manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, INTERVAL, operation);
			// Start Location Listener Service
			boolean hasLocationPermission = false;

			// Below API 23 the flag stays false, so on those releases this job does not start the
			// service itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				hasLocationPermission = Utility.isLocationPermission(this);
			}

			if (hasLocationPermission) {
				Utility.startGpsListenerService(this);
			}
		}
	}
}
