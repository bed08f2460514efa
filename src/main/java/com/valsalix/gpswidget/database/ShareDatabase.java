/*
 * Keeps the widget's last fix (latitude, longitude, altitude, accuracy, address, time) in a
 * private preference file, along with a running flag, a rate-click flag and an ad counter. The fix
 * values are stored as strings, and the flags and counter are stored as booleans and an int. One
 * process-wide instance is built on the first getInstance call and holds a single editor that
 * every setter reuses. Each setter writes one key and commits it at once.
 */
package com.valsalix.gpswidget.database;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareDatabase {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Built once, so the Context passed to any later getInstance call is not used.
	 */
	private static ShareDatabase instance = null;
	private String prefsName = "QuickGpsWidget";
	private ShareDatabase(Context context) {
		preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	/**
	 * Synchronized so that two threads making the first call at the same time cannot create two
	 * instances.
	 */
	public synchronized static ShareDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new ShareDatabase(context);
		}
		return instance;
	}
	public String getAccuracy(){
		return preferences.getString("ACCURACY","0");
	}
	public String getAddress(){
		return preferences.getString("ADDRESS","");
	}
	public String getAltitude(){
		return preferences.getString("ALTITUDE", "0");
	}
	public String getDatetime(){
		return preferences.getString("DATETIME","");
	}
	public String getLatitude(){
		return preferences.getString("LATITUDE", "0.0");
	}
	public String getLongitude(){
		return preferences.getString("LONGITUDE", "0.0");
	}
	public boolean getRateButtonClick(){
		return preferences.getBoolean("RATE_BUTTON_CLICK", false);
	}
	public boolean getRunning(){
		// Returns true when the key has never been written.
		return preferences.getBoolean("RUNNING", true);
	}
	public int getSplashScreenInterstitialAdsCount(){
		return preferences.getInt("SPLASHSCREEN_INTERSTITIAL_ADS",0);
	}
	public void setAccuracy(String value){
		// commit writes synchronously before returning, and each setter commits on its own, so
		// updating several fields costs one write per field.
		editor.putString("ACCURACY", value);
		editor.commit();
	}
	public void setAddress(String value){
		editor.putString("ADDRESS", value);
		editor.commit();
	}
	public void setAltitude(String value){
		editor.putString("ALTITUDE", value);
		editor.commit();
	}
	public void setDateTime(String value){
		editor.putString("DATETIME", value);
		editor.commit();
	}
	public void setLatitude(String value){
		editor.putString("LATITUDE", value);
		editor.commit();
	}
	public void setLongitude(String value){
		editor.putString("LONGITUDE", value);
		editor.commit();
	}
	public void setRateButtonClick(boolean value){
		editor.putBoolean("RATE_BUTTON_CLICK", value);
		editor.commit();
	}
	public void setRunning(boolean value){
		editor.putBoolean("RUNNING", value);
		editor.commit();
	}
	public void setSplashScreenInterstitialAdsCount(int value){
		editor.putInt("SPLASHSCREEN_INTERSTITIAL_ADS",value);
		editor.commit();
	}

}
