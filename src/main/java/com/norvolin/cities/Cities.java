package com.norvolin.cities;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.location.CurrentLocationPreferences;
import com.norvolin.cities.model.CityInfo;
import com.norvolin.cities.model.TimezoneInfo;

/**
 * Infrastructural stuff of 'Cities' module.
 */
public interface Cities {

	/*
	 * Note: synchronous methods reside in Cities (the low-level API),
	 * async. methods reside in CitiesHelper (high-level API)
	 */

	void init();

	/**
	 * Launches the city picker. The host activity receives the result in onActivityResult under
	 * requestCode. Extras, if any, are added to the picker intent.
	 */
	void startCitySelection(Activity host, int requestCode, Bundle extras);

	CityInfo queryCity(int cityId);
	/**
	 * Callers must handle null, because SPBCities always returns null here.
	 */
	TimezoneInfo queryTimezone(int timezoneId);

	CurrentLocationInfo queryCurrentLocation();

	/**
	 * Requests an update of current location asynchronously.
	 *
	 * @param forceUpdate true to force update
	 * @param triggerPolicy TRIGGER_NO_GPS or TRIGGER_ANY_PROVIDER
	 */
	void updateCurrentLocation(boolean forceUpdate, int triggerPolicy);

	void scheduleCurrentLocationUpdates(long intervalMs);
	void rescheduleCurrentLocationUpdates();
	void cancelCurrentLocationUpdates();

	/**
	 * Synchronous write to the current-location data. Unlike updateCurrentLocation(boolean, int),
	 * it does not go through the location service.
	 */
	int updateCurrentLocation(ContentValues values, String where, String[] selectionArgs);

	Uri insertCurrentLocation(ContentValues initialValues);

	/**
	 * Queries for nearest cities.
	 */
	Cursor queryNearestCities(Location loc, String[] projection, String selection, String[] selectionArgs, String order, int limit);

	/**
	 * The caller owns the returned preferences and must call dispose() when done, as CitiesHelper
	 * does in a finally block.
	 */
	CurrentLocationPreferences createCurrentLocationPreferences();

	/**
	 * Sent unchanged to the location service as the "location-trigger-policy" extra.
	 */
	static final int TRIGGER_ANY_PROVIDER = 0, TRIGGER_NO_GPS = 1;

	Uri getCurrentLocationUri();
	Uri getCityUri(int cityId);

}
