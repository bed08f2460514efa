/*
 * Shows the preference screen from R.xml.settings, which is backed by PresDatabase, and keeps the
 * notification and GPS alarm in step with it. On create it applies the notification setting and
 * records the GPS interval. Each SHOW_NOTIFICATION click applies the setting again. On pause, a
 * changed interval restarts the alarm manager, but only while the running flag is set.
 */
package com.valsalix.gpswidget.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.PresDatabase;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.utility.App;
import com.valsalix.gpswidget.utility.Utility;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * The starting value is replaced in onCreate by the stored interval.
	 */
	private int savedGpsInterval = 4;
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
        // Opened before any of the PresDatabase reads below.
        PresDatabase.openDataBase(this);
        
        findPreference("SHOW_NOTIFICATION").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Utility.setRunning(SettingsActivity.this, PresDatabase.isEnableNotification());
            	return false;
            }
        });
        
        //if enabled, start notification here. otherwise cancel notification
        Utility.setRunning(this, PresDatabase.isEnableNotification());
        
        savedGpsInterval = PresDatabase.getGPSInterval();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        // Compared against the interval read in onCreate, not against the value at the previous
        // pause.
        int currentGpsInterval = PresDatabase.getGPSInterval();
        
        //if gps interval changed, need to start alarm manager to restart
        if (savedGpsInterval != currentGpsInterval && ShareDatabase.getInstance(this).getRunning()){
        	App.startAlarmManager();
        }
    }
}
