/*
 * Implements Cities on top of a content provider, using the CitiesContract.SpbCities and
 * SpbCurrentLocation URIs built from the stored application context. City lookups read one row
 * through a fixed projection whose column order matches the INDEX_* constants. Current-location
 * reads, inserts and updates go straight to the provider. Scheduling and triggering updates are
 * delegated to CitiesHelper, which starts CurrentLocationService. Preferences for this source live
 * under the "current-location-spb" name.
 */
package com.norvolin.cities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.location.CurrentLocationPreferences;
import com.norvolin.cities.model.CityInfo;
import com.norvolin.cities.model.TimezoneInfo;
import com.norvolin.cities.pick.SPBCitySelectionActivity;
import com.norvolin.cities.provider.CitiesContract;

/**
 * {@link Cities} implementation backed by the SPB cities content provider.
 */
public class SPBCities implements Cities {

	protected ContentResolver contentResolver;
	protected Context context;
	
	/**
	 * Keeping the application context rather than the caller's avoids holding an Activity for the
	 * lifetime of this object.
	 */
	protected SPBCities(Context context) {
		this.context = context.getApplicationContext();
		contentResolver = context.getContentResolver();
	}
	

	/**
	 * Column order here fixes the cursor indexes below; adding or reordering a column requires
	 * adjusting the matching INDEX_* constant.
	 */
	private static final String[] CITY_PROJECTION = {
		"city_name",
		"utc_offset_min",
		"timezone_id",
		"latitude",
		"longitude",
	};
	
	private static final int INDEX_CITY_NAME = 0;
	private static final int INDEX_UTC_OFFSET_MINUTES = 1;
	private static final int INDEX_TIMEZONE_ID = 2;
	private static final int INDEX_LATITUDE = 3;
	private static final int INDEX_LONGITUDE = 4;

	private static Logger logger = Loggers.getLogger("Cities");

	
	public void init() {
		throw new UnsupportedOperationException("NYI");
	}

	/**
	 * Extras, if given, are merged into the pick intent. The launch is posted to the UI thread, so
	 * this may be called from any thread, and the result arrives in the host's onActivityResult
	 * with requestCode.
	 */
	public void startCitySelection(final Activity host, final int requestCode, Bundle extras) {
		final Intent intent = createSPBCitySelectionIntent();
		if(extras != null) {
			intent.putExtras(extras);
		}
		
		// start the selection activity on the UI thread
		host.runOnUiThread(new Runnable() {
			public void run() {
				try {
					host.startActivityForResult(intent, requestCode);
				} catch(Exception e) {
					// A failed launch, such as a missing activity, is only logged and the caller
					// receives no result.
					logger.e("Failed to start city selection: " + e, e);
				}
			}
		});

	}
	
	/**
	 * The intent names SPBCitySelectionActivity explicitly and also carries ACTION_PICK and a
	 * directory MIME type.
	 */
	private Intent createSPBCitySelectionIntent() {
		final Intent result = new Intent(context, SPBCitySelectionActivity.class);
		result.setAction(Intent.ACTION_PICK);
		result.setType("vnd.android.cursor.dir/vnd.torbedor.city");
		return result;
	}

	/**
	 * Only the first row is read, so rowCount ends as 0 or 1. A null cursor or an empty result
	 * returns null, and the cursor is closed in finally in every case.
	 */
	public CityInfo queryCity(int cityId) {
		logger.d("queryCity: cityId=" + cityId);
		
		CityInfo result = null;
		
		Cursor cursor = null;
		int rowCount = 0;
		
		Uri uri = CitiesContract.SpbCities.getUri(context, cityId);
		
		try {
		    cursor = contentResolver.query(uri, CITY_PROJECTION, null, null, null);
		    if (cursor != null && cursor.moveToFirst()) {
		    	rowCount++;
		    	
		    	String cityName = cursor.getString(INDEX_CITY_NAME); 
		    	result = new CityInfo(cityId, cityName);
		    	result.latitude = cursor.getDouble(INDEX_LATITUDE);
		    	result.longitude = cursor.getDouble(INDEX_LONGITUDE);
		    	result.timezoneId = cursor.getInt(INDEX_TIMEZONE_ID);
		    	result.utcOffsetMin = cursor.getInt(INDEX_UTC_OFFSET_MINUTES);
		    }
		} finally {
			if (cursor != null) cursor.close();
			
			logger.d("queryCityName: read " + rowCount + " rows");
		}
		
		return result;
	}
	
	/**
	 * Not supported by this implementation; always returns null.
	 */
	public TimezoneInfo queryTimezone(int timezoneId) {
		return null;
	}


	public Uri getCityUri(int cityId) {
		return CitiesContract.SpbCities.getUri(context, cityId);
	}

	/**
	 * A null location is passed, leaving the service to obtain the position itself.
	 */
	public void updateCurrentLocation(boolean forceUpdate, int triggerPolicy) {
		CitiesHelper.updateCurrentLocation(forceUpdate, null, context, logger, triggerPolicy);
	}

	public void rescheduleCurrentLocationUpdates() {
		CitiesHelper.rescheduleCurrentLocationUpdates(this, context, logger);
	}

	public void scheduleCurrentLocationUpdates(long intervalMs) {
		CitiesHelper.scheduleCurrentLocationUpdates(intervalMs, context, logger);
	}
	
	public void cancelCurrentLocationUpdates() {
		CitiesHelper.cancelCurrentLocationUpdates(context, logger);
	}

	/**
	 * Returns the number of rows the provider reports as updated.
	 */
	public int updateCurrentLocation(ContentValues values, String where, String[] selectionArgs) {
		Uri uri = CitiesContract.SpbCurrentLocation.getContentUri(context);
		return contentResolver.update(uri, values, where, selectionArgs);
	}

	public Uri insertCurrentLocation(ContentValues initialValues) {
		Uri uri = CitiesContract.SpbCurrentLocation.getContentUri(context);
		return contentResolver.insert(uri, initialValues);
	}

	/**
	 * loc must be non-null; its coordinates are formatted with Double.toString and placed in the
	 * URI together with limit, while selection and order are passed to the provider unchanged.
	 */
	public Cursor queryNearestCities(Location loc, String[] projection, String selection, String[] selectionArgs, String order, int limit) {
		final Uri uri = CitiesContract.SpbCities.buildNearestQueryUri(context, Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()), limit);
		return contentResolver.query(uri, projection, selection, selectionArgs, order);
	}

	public CurrentLocationInfo queryCurrentLocation() {
		return CitiesContract.SpbCurrentLocation.queryCurrentLocationInfo(context, contentResolver);
	}
	
	public Uri getCurrentLocationUri() {
		return CitiesContract.SpbCurrentLocation.getContentUri(context);
	}
	
	/**
	 * A new instance is created on each call; callers should dispose it when done, as
	 * CitiesHelper.rescheduleCurrentLocationUpdates does.
	 */
	public CurrentLocationPreferences createCurrentLocationPreferences() {
		return new CurrentLocationPreferences(context, "current-location-spb");
	}
}
