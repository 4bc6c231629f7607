/*
 * Builds content URIs for the SPB cities provider. Its authority is the client's package name plus
 * ".cities", so each app addresses a provider under its own package. SpbCities gives the
 * city-list, single-city and nearest-city URIs. SpbCurrentLocation gives the current-location URI
 * and reads that row through the shared CurrentLocationContract reader.
 */
package com.norvolin.cities.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.norvolin.cities.location.CurrentLocationInfo;

/**
 * Contract of the SPB cities provider, authority {@code <package>.cities}.
 */
public final class CitiesContract {

	private static final String AUTHORITY_SUFFIX = ".cities";

	private CitiesContract() {} // no instances

	/**
	 * Example: package a.b gives the authority a.b.cities.
	 */
	static String getAuthority(Context clientContext) {
		return clientContext.getPackageName() + AUTHORITY_SUFFIX;
	}

	public static final class SpbCities {

		public static final String CONTENT_PATH = "city";
		static final String NEAREST_PATH = "nearest";

		private SpbCities() {}

		public static Uri getContentUri(Context clientContext) {
			return new Uri.Builder().scheme("content").authority(getAuthority(clientContext)).appendPath(CONTENT_PATH).build();
		}

		public static Uri getUri(Context clientContext, int cityId) {
			// Appends the id as a path segment; for example, id 42 gives .../city/42.
			return ContentUris.withAppendedId(getContentUri(clientContext), cityId);
		}

		/**
		 * Up to limit cities nearest to the given location.
		 */
		public static Uri buildNearestQueryUri(Context clientContext, String latitude, String longitude, int limit) {
			// Example: lat "59.9", lon "30.3" and limit 10 give
			// .../city/nearest?lat=59.9&lon=30.3&limit=10.
			return getContentUri(clientContext).buildUpon().appendPath(NEAREST_PATH)
					.appendQueryParameter("lat", latitude).appendQueryParameter("lon", longitude)
					.appendQueryParameter("limit", Integer.toString(limit)).build();
		}
	}

	/**
	 * Extends CurrentLocation so the column names and status constants can be reached through this
	 * class as well.
	 */
	public static final class SpbCurrentLocation extends CurrentLocationContract.CurrentLocation {

		public static final String CONTENT_PATH = "currentlocation";

		private SpbCurrentLocation() {}

		public static Uri getContentUri(Context clientContext) {
			return new Uri.Builder().scheme("content").authority(getAuthority(clientContext)).appendPath(CONTENT_PATH).build();
		}

		/**
		 * @return info from the first row, or an empty info if nothing was found or the query failed
		 */
		public static CurrentLocationInfo queryCurrentLocationInfo(Context clientContext, ContentResolver cr) {
			// Uses the package-private reader in CurrentLocationContract with this contract's URI.
			return queryCurrentLocationInfo(getContentUri(clientContext), cr);
		}
	}
}
