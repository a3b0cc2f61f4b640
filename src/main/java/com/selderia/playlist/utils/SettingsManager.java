/*
 * Reads and writes four settings in the settings preference file, and each getter returns its
 * default when the key was never written. Every instance is only a view over the same
 * SharedPreferences, so managers see each other's writes. Each setter commits at once.
 */
package com.selderia.playlist.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in Statics.getSettingsPrefs. The defaults are the first choices the
 * settings screen offers, with notifications and the automatic location update on.
 */
public class SettingsManager {
	/** Also read directly by UpdateLocationService. */
	public static final String KEY_AUTO_LOCATION_SCHEDULE = "auto_update_location_schedule";
	private static final String KEY_SHOW_NOTIFICATION = "show_notification";
	private static final String KEY_AROUND_ME_RADIUS = "around_me_radius";
	private static final String KEY_AUTO_UPDATE_LOCATION = "auto_update_location";

	private SharedPreferences prefs;

	private SettingsManager(Context context) {
		// The application context is used so the manager never keeps an activity alive.
		prefs = Statics.getSettingsPrefs(context.getApplicationContext());
	}

	/** A manager on the prefs of this context's application; it keeps no state of its own. */
	public static SettingsManager getInstance(Context context) {
		return new SettingsManager(context);
	}

	public boolean isShowNotification() {
		return prefs.getBoolean(KEY_SHOW_NOTIFICATION, true);
	}

	public void setShowNotification(boolean showNotification) {
		// commit writes to disk before it returns, so a manager created later reads the new value.
		prefs.edit().putBoolean(KEY_SHOW_NOTIFICATION, showNotification).commit();
	}

	/**
	 * In km: 50, 100, 250, 500 or 1000.
	 */
	public int getAroundMeRadius() {
		// 50 is the smallest radius offered.
		return prefs.getInt(KEY_AROUND_ME_RADIUS, 50);
	}

	public void setAroundMeRadius(int aroundMeRadius) {
		prefs.edit().putInt(KEY_AROUND_ME_RADIUS, aroundMeRadius).commit();
	}

	public boolean isAutoUpdateLocation() {
		return prefs.getBoolean(KEY_AUTO_UPDATE_LOCATION, true);
	}

	public void setAutoUpdateLocation(boolean autoUpdateLocation) {
		prefs.edit().putBoolean(KEY_AUTO_UPDATE_LOCATION, autoUpdateLocation).commit();
	}

	/**
	 * In milliseconds: 1, 2, 6 or 12 hours.
	 */
	public long getAutoLocationSchedule() {
		// 3600000 ms is 60 × 60 × 1000, the one-hour choice. UpdateLocationService reads the same
		// key, so the stored type must stay long.
		return prefs.getLong(KEY_AUTO_LOCATION_SCHEDULE, 3600000L);
	}

	public void setAutoLocationSchedule(long autoLocationSchedule) {
		prefs.edit().putLong(KEY_AUTO_LOCATION_SCHEDULE, autoLocationSchedule).commit();
	}
}
