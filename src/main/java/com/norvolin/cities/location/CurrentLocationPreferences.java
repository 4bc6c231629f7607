/*
 * Reads the update interval from a private shared-preferences file and falls back to a resource
 * default when no value is stored.
 */
package com.norvolin.cities.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvolin.cities.R;

/**
 * User settings of the current location updates, kept in the shared preferences of the given
 * name. The owner calls {@link #dispose()} when done.
 */
public class CurrentLocationPreferences {

	static final String KEY_UPDATE_INTERVAL_MS = "update-interval-ms";

	private final Context context;
	private SharedPreferences prefs;

	public CurrentLocationPreferences(Context context, String prefsName) {
		this.context = context;
		this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * The interval of the scheduled updates: the stored one, or else the default period of
	 * integer/current_location_default_update_period, in minutes.
	 */
	public long getUpdateIntervalMs() {
		// The resource value is in minutes and is converted with long arithmetic. For example, 30
		// becomes 30 * 60 * 1000 = 1,800,000 ms; the 60L keeps the product out of int range.
		long defaultMs = context.getResources().getInteger(R.integer.current_location_default_update_period) * 60L * 1000L;
		return prefs.getLong(KEY_UPDATE_INTERVAL_MS, defaultMs);
	}

	/**
	 * Drops the preferences reference; the instance is not to be used after this.
	 */
	public void dispose() {
		prefs = null;
	}
}
