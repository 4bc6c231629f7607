/*
 * Defines the column names and status codes of the current-location row and a single reader that
 * turns that row into a CurrentLocationInfo. Provider contracts subclass CurrentLocation to add
 * their own URIs.
 */
package com.norvolin.cities.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.torbedor.util.log.DebugLog;
import com.norvolin.cities.location.CurrentLocationInfo;

/**
 * The current-location row every cities provider keeps.
 */
public final class CurrentLocationContract {

	private CurrentLocationContract() {} // no instances

	public static class CurrentLocation {

		public static final String CITY_ID = "city_id"; // integer
		public static final String LATITUDE = "lat"; // real, null when not known
		public static final String LONGITUDE = "lon"; // real, null when not known
		public static final String POSITIONING_STATUS = "positioning_status"; // integer, POSITIONING_STATUS_*
		public static final String LAST_UPDATED_UTC = "last_updated_utc"; // integer, ms since the epoch

		/** The city of the fix was found. */
		public static final int POSITIONING_STATUS_OK = 1;
		/** No location provider gave a fix. */
		public static final int POSITIONING_STATUS_NO_FIX = 2;
		/** A fix was got, but no city was found near it. */
		public static final int POSITIONING_STATUS_NO_CITY = 3;

		/**
		 * Column order is read by index in queryCurrentLocationInfo.
		 */
		static final String[] DEFAULT_PROJECTION = {
			CITY_ID,
			LATITUDE,
			LONGITUDE,
			POSITIONING_STATUS,
			LAST_UPDATED_UTC,
		};

		/**
		 * Protected so that provider contracts can subclass it.
		 */
		protected CurrentLocation() {
		}

		/**
		 * Reads the first row of the current-location URI.
		 * @return an empty info if nothing was found or the query failed
		 */
		static CurrentLocationInfo queryCurrentLocationInfo(Uri uri, ContentResolver cr) {
			Cursor cursor = null;
			try {
				cursor = cr.query(uri, DEFAULT_PROJECTION, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Only the latitude column is tested for null. When it is non-null, longitude
					// is read too; otherwise both become 0.0.
					boolean hasLatLon = !cursor.isNull(1);
					// Indices 0..4 follow DEFAULT_PROJECTION: city id, lat, lon, status, last
					// update.
					return new CurrentLocationInfo(cursor.getInt(0), hasLatLon,
							hasLatLon ? cursor.getDouble(1) : 0.0, hasLatLon ? cursor.getDouble(2) : 0.0,
							cursor.getInt(3), cursor.getLong(4));
				}
			} catch (Exception e) {
				// Any failure, such as a missing provider, is logged and ends in the empty info
				// below instead of propagating.
				DebugLog.e("CurrentLocation", "Failed to query for current location: " + e, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Reached when the cursor is null or empty or the query threw. Gives city 0, no
			// coordinates, status 0 and time 0.
			return new CurrentLocationInfo();
		}
	}
}
