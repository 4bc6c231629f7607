package com.norvolin.cities.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torbedor.util.log.DebugLog;
import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.model.TimezoneInfo;

import java.util.Locale;

/**
 * Yandex Cities public contract, to be used by client applications.
 * Call {@link YandexCities#getContentUri(android.content.Context)} and
 * {@link YandexCurrentLocation#getContentUri(Context)} to retrieve content URIs.
 *
 */
public final class YandexCitiesContract {

	private static final String AUTHORITY_SUFFIX = ".yacities";
	private static String authority;
	public static String getAuthority(Context clientContext) {
		if (authority == null) {
			synchronized (YandexCitiesContract.class) {
				if (authority == null) {
					// Computed once, from the package name of the first context passed in, and
					// cached for the process; later calls ignore their context. Example: package
					// "com.example.app" gives "com.example.app.yacities".
					authority = clientContext.getPackageName() + AUTHORITY_SUFFIX;
				}
			}
		}
		return authority;
	}
	
	private YandexCitiesContract() {}; // no instances
	
	/**
	 * Current location as seen by the Yandex Cities provider.
	 */
	public static final class YandexCurrentLocation extends CurrentLocationContract.CurrentLocation {
		
		/**
		 * Content path, such as "content://my.authority/<CONTENT_PATH>"
		 */
		public static final String CONTENT_PATH = "currentlocation";
		
		/**
		 * Type for the current location
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yandex.currentlocation";
		
		private static Uri contentUri;
		
		public static Uri getContentUri(Context clientContext) {
			if (contentUri == null) {
				synchronized (YandexCurrentLocation.class) {
					if (contentUri == null) {
						contentUri = new Uri.Builder().scheme("content")
								.authority(YandexCitiesContract.getAuthority(clientContext))
								.appendPath(CONTENT_PATH).build();
					}
				}
			}
			return contentUri;
		}
		
		/**
		 * Queries the current location info.
		 * @return info from the first row, or an empty info if nothing was found or the query failed
		 */
		public static CurrentLocationInfo queryCurrentLocationInfo(Context clientContext, ContentResolver cr) {
			Cursor cursor = null;
			try {
				// Column indexes 0 to 4 below follow the order of DEFAULT_PROJECTION; reordering
				// that projection changes what each index reads.
				cursor = cr.query(getContentUri(clientContext), DEFAULT_PROJECTION, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// latitude/longitude are null when the location is not known
					boolean hasLatLon = !cursor.isNull(1);
					double lat = 0.0;
					double lon = 0.0;
					if (hasLatLon) {
						lat = cursor.getDouble(1);
						lon = cursor.getDouble(2);
					}
					// Only the first row is used; any further rows are ignored.
					CurrentLocationInfo currentLocationInfo = new CurrentLocationInfo(cursor.getInt(0), hasLatLon,
							lat, lon, cursor.getInt(3), cursor.getLong(4));
					DebugLog.d("YandexCurrentLocation",
							"queryCurrentLocationInfo: info = " + currentLocationInfo.toString());
					return currentLocationInfo;
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed, so callers always get an info object and
				// never an exception.
				DebugLog.e("YandexCurrentLocation", "Failed to query for current location city id: " + e, e);
			} finally {
				if (cursor != null) {
					try { cursor.close(); } catch (Exception ignored) { }
				}
			}
			// Reached when the cursor is null or empty, or when the query threw.
			return new CurrentLocationInfo();
		}
		
		private YandexCurrentLocation() {} // no instances
	}
	
	public static final class YandexCities implements BaseColumns, YandexCityColumns {
		
		/**
		 * Type for all cities
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yandex.city";
		
		/**
		 * Type for a single city
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yandex.city";
		
		/**
		 * Content path, such as "content://my.authority/<CONTENT_PATH>"
		 */
		public static final String CONTENT_PATH = "yandex-city";
		
		static final String FILTER_PATH = "filter";
		static final String NEAREST_PATH = "nearest";
		
		private static Uri contentUri;

		public static Uri getContentUri(Context clientContext) {
			checkInitUris(clientContext);
			return contentUri;
		}
		
		/**
		 * Built a URI by city ID
		 */
		public static Uri getUri(Context clientContext, int yandexCityId) {
			// The int id is widened to long; negative ids are appended as they are.
			return ContentUris.withAppendedId(getContentUri(clientContext), yandexCityId);
		}
		public static Uri getUri(Context clientContext, int yandexCityId, String lang) {
			// Adds the language as one more path segment. Example: city 42 with "ru" gives
			// ".../yandex-city/42/ru".
			return Uri.withAppendedPath(getUri(clientContext, yandexCityId), lang); 
		}
		
		/**
		 * Find cities by part of name
		 * @param lang language for which the filter works; some languages are supported, see LANG_* constants. Example: LANG_EN
		 */
		public static Uri getFilterUri(Context clientContext, String filter, String lang) {
			checkInitUris(clientContext);
			// Reads the cached field directly, so the checkInitUris call above must run first; it
			// fills the field through getAuthority.
			return new Uri.Builder().scheme("content").authority(YandexCitiesContract.authority)
					.appendPath(CONTENT_PATH).appendPath(FILTER_PATH)
					.appendQueryParameter("filter", filter).appendQueryParameter(QUERY_PARAM_LANG, lang).build();
		}
		
		public static Uri buildNearestCitiesQuery(Context clientContext, String latitude, String longitude, String lang) {
			// Latitude and longitude are passed as strings and put into the query unchanged; no
			// check of range or format is done here.
			return new Uri.Builder().scheme("content").authority(getAuthority(clientContext))
					.appendPath(CONTENT_PATH).appendPath(NEAREST_PATH).appendQueryParameter(NEAREST_QUERY_PARAM_LATITUDE, latitude)
					.appendQueryParameter(NEAREST_QUERY_PARAM_LONGITUDE, longitude).appendQueryParameter(NEAREST_QUERY_PARAM_LANG, lang).build();
		}
		
		/**
		 * Parameter in the {@link #CONTENT_PATH} queries, specifies the language to be used (if supported). Default language is English.
		 * <p>
		 * Values for this parameter mean languages of Yandex Weather.
		 */
		static final String QUERY_PARAM_LANG = "lang";
		public static final String LANG_RU = "ru";
		public static final String LANG_EN = "en";
		public static final String LANG_UK = "uk";
		public static final String LANG_BE = "be";
		public static final String LANG_TR = "tr";
		public static final String LANG_TT = "tt";
		/**
		 * Returns language code to use in URLs for Yandex Weather.
		 * Example: "ru" for Russian
		 */
		public static String getYandexWeatherLang(String languageCode) {
			Locale.getDefault();
			String lang = languageCode;
			// Matching ignores case and returns the lower-case constant. Example: "RU" gives "ru",
			// "de" gives "en".
			if (LANG_RU.equalsIgnoreCase(lang)) {
				lang = LANG_RU;
			} else if (LANG_EN.equalsIgnoreCase(lang)) {
				lang = LANG_EN;
			} else if (LANG_UK.equalsIgnoreCase(lang)) {
				lang = LANG_UK;
			} else if (LANG_BE.equalsIgnoreCase(lang)) {
				lang = LANG_BE;
			} else if (LANG_TR.equalsIgnoreCase(lang)) {
				lang = LANG_TR;
			} else if (LANG_TT.equalsIgnoreCase(lang)) {
				lang = LANG_TT;
				
			} else {
				// Any code not listed, including null, falls back to English, since
				// equalsIgnoreCase returns false for null.
				lang = LANG_EN; // default
			}
			return lang;
		}

		/**
		 * Parameter in the {@link #CONTENT_PATH} queries, specifies the filter string.
		 */
		static final String QUERY_PARAM_FILTER = "filter";
		/**
		 * Parameter in the {@link #CONTENT_PATH} queries, specifies the latitude for the reference point to find cities around.
		 */
		public static final String NEAREST_QUERY_PARAM_LATITUDE = "lat";
		/**
		 * Parameter in the {@link #CONTENT_PATH} queries, specifies the longitude for the reference point to find cities around.
		 */
		public static final String NEAREST_QUERY_PARAM_LONGITUDE = "lon";
		/**
		 * Parameter in the {@link #CONTENT_PATH} queries, specifies the language to be used (if supported).
		 */
		public static final String NEAREST_QUERY_PARAM_LANG = "lang";
		
		public final static String[] FILTER_YANDEX_CITIES_PROJECTION = new String[] {
            YandexCities._ID, // 0
            YandexCities.CITY_ID, // 1
            YandexCities.CITY_NAME, // 2
    };
    	/**
    	 * These indexes must stay in step with the order of FILTER_YANDEX_CITIES_PROJECTION.
    	 */
    	public final static int INDEX_FILTER_CITY_ID   = 1;
    	public final static int INDEX_FILTER_CITY_NAME = 2;

    	public final static String[] DEFAULT_YANDEX_CITIES_PROJECTION = new String[] {
            YandexCities._ID, // 0
            YandexCities.CITY_ID, // 1
            YandexCities.CITY_NAME, // 2
    	};
    		/**
    		 * These indexes must stay in step with the order of DEFAULT_YANDEX_CITIES_PROJECTION.
    		 */
    		public final static int DEFAULT_YANDEX_ID_INDEX 		= 0;
    		public final static int DEFAULT_YANDEX_CITY_ID_INDEX 	= 1;
    		public final static int DEFAULT_YANDEX_CITY_NAME_INDEX 	= 2;
		
		/**
		 * Builds the URI once from the shared authority; repeated calls return early without
		 * locking.
		 */
		static void checkInitUris(Context clientContext) {
			if (contentUri == null) {
				synchronized (YandexCities.class) {
					if (contentUri == null) {
						final String authority = getAuthority(clientContext);
						contentUri = new Uri.Builder().scheme("content").authority(authority).appendPath(CONTENT_PATH).build();
					}
				}
			}
		}
	}
	public interface YandexCityColumns {
		public static final String CITY_ID = "city_id"; // integer
		public static final String CITY_NAME = "city_name"; // TEXT
		public static final String LATITUDE = "lat"; // float
		public static final String LONGITUDE = "lon"; // float
		public static final String UTC_OFFSET_MINUTES = "utc_offset_min"; // integer
		public static final String TIMEZONE_ID = "timezone_id"; // integer
		
		/**
		 * Language of yandex.city name
		 */
		public static final String LANG = "lang"; // text
	}
	
	/**
	 * Yandex Timezones public contract, to be used by client applications.
	 * Content URI: timezones stored in this database, that do NOT contain any city binding (YandexCities._ID).
	 * <p>
	 * To find timezone for a city, query {@link YandexCities}.
	 */
	public final static class YandexTimezones {
		
		/**
		 * Type for all timezones
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.yandex.timezone";
		
		/**
		 * Type for a single timezone
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.yandex.timezone";
		
		/**
		 * Content path, such as "content://my.authority/<CONTENT_PATH>"
		 */
		public static final String CONTENT_PATH = "yandex-timezone";
		
		private static Uri contentUri;
		
		public static Uri getContentUri(Context clientContext) {
			checkInitUris(clientContext);
			return contentUri;
		}
		
		/**
		 * Built a URI by timezone ID
		 */
		public static Uri getUri(Context clientContext, int timezoneId) {
			return ContentUris.withAppendedId(getContentUri(clientContext), timezoneId);
		}
		
		/** Projection used to retrieve only TIMEZONE._ID */
		private static final String[] ID_PROJECTION = {
			YandexTimezoneColumns._ID
		};
		/** Filter for query by timezone name */
		private static final String TZ_NAME_SELECTION = YandexTimezoneColumns.TIMEZONE_NAME + "=?";
		/** Used in the same thread only to avoid memory thrash */
		private static ThreadLocal<String[]> selectionArgsSize1 = new ThreadLocal<String[]>();
		/** 
		 * Queries TIMEZONE._ID for the specified name of timezone
		 * @param contentResolver optional; if null, taken from Context
		 * @return taken from TIMEZONE._ID, or 0 if timezone not found
		 * @see #ID_PROJECTION
		 * @see #TZ_NAME_SELECTION
		 */
		public static int queryTimezoneId(String timezoneName, Context clientContext, ContentResolver contentResolver) {
			Cursor cursor = null;
			
			if (contentResolver == null) {
				contentResolver = clientContext.getContentResolver();
			}
			
			try {
				// One array per thread, reused across calls; its only slot is overwritten each
				// time, so it must not be kept after the query returns.
				String[] selectionArgs = selectionArgsSize1.get();
				if (selectionArgs == null) {
					selectionArgs = new String[1];
					selectionArgsSize1.set(selectionArgs);
				}
				selectionArgs[0] = timezoneName;
		    	
				// Unlike queryCurrentLocationInfo, exceptions from the query are not caught here
				// and reach the caller.
				cursor = contentResolver.query(getContentUri(clientContext), ID_PROJECTION, 
						 TZ_NAME_SELECTION, selectionArgs, null);
				
				if (cursor != null && cursor.moveToFirst()) {
					// With several timezones of the same name, only the first row's id is
					// returned.
					return cursor.getInt(0); // TIMEZONE._ID, see ID_PROJECTION
				}
				// Also returned when the provider gives a null cursor, so 0 means "not found" and
				// must not be used as a real id.
				return 0;
			}
			finally {
				if (cursor != null) {
					try { cursor.close(); } catch (Exception ignored) { }
				}
			}
		}

		/**
		 * Stored in the month column in place of 1..12 to mark a DayOfYearRule, which keeps it
		 * apart from any real month.
		 */
		public static final int TIMEZONE_RULE_JULIAN = -1;

		
		public static ContentValues toContentValues(TimezoneInfo info) {
			ContentValues cv = new ContentValues();
			cv.put(YandexTimezoneColumns.TIMEZONE_NAME, info.timezoneName);
			
			// Without rules only the name is written; no other timezone column is set.
			if (info.hasTimezoneRules) {
				cv.put(YandexTimezoneColumns.STANDARD_NAME, info.standardName);
				cv.put(YandexTimezoneColumns.STANDARD_OFFSET_MIN, info.standardOffsetMin);
				cv.put(YandexTimezoneColumns.DST_NAME, info.dstName);
				cv.put(YandexTimezoneColumns.DST_BIAS, info.dstBiasMin);
				// Nulls are put explicitly, so an update with these values clears any rule stored
				// earlier.
				if (info.standardRule == null) {
					cv.putNull(YandexTimezoneColumns.STANDARD_MONTH);
					cv.putNull(YandexTimezoneColumns.STANDARD_WEEK);
					cv.putNull(YandexTimezoneColumns.STANDARD_WEEK_DAY);
					cv.putNull(YandexTimezoneColumns.STANDARD_HOUR);
					cv.putNull(YandexTimezoneColumns.STANDARD_MINUTES);
				} else {
					// A rule of any other type writes none of the five standard columns.
					if (info.standardRule instanceof TimezoneInfo.MonthWeekDayRule) {
						final TimezoneInfo.MonthWeekDayRule monthWeekDayRule = (TimezoneInfo.MonthWeekDayRule) info.standardRule;
						cv.put(YandexTimezoneColumns.STANDARD_MONTH, monthWeekDayRule.month);
						cv.put(YandexTimezoneColumns.STANDARD_WEEK, monthWeekDayRule.week);
						cv.put(YandexTimezoneColumns.STANDARD_WEEK_DAY, monthWeekDayRule.weekDay);
						cv.put(YandexTimezoneColumns.STANDARD_HOUR, monthWeekDayRule.hour);
						cv.put(YandexTimezoneColumns.STANDARD_MINUTES, monthWeekDayRule.minutes);
					} else if (info.standardRule instanceof TimezoneInfo.DayOfYearRule) {
						final TimezoneInfo.DayOfYearRule julianRule = (TimezoneInfo.DayOfYearRule) info.standardRule;
						// A day-of-year rule reuses the month-week-day columns. Example: day 60
						// with feb29 never counted is stored as month -1, week 60, week day 1.
						cv.put(YandexTimezoneColumns.STANDARD_MONTH, TIMEZONE_RULE_JULIAN);
						cv.put(YandexTimezoneColumns.STANDARD_WEEK, julianRule.dayOfYear);
						cv.put(YandexTimezoneColumns.STANDARD_WEEK_DAY, julianRule.feb29isNeverCounted ? 1 : 0);
						cv.put(YandexTimezoneColumns.STANDARD_HOUR, julianRule.hour);
						cv.put(YandexTimezoneColumns.STANDARD_MINUTES, julianRule.minutes);
					}
				}
				// Same encoding as the standard rule above, applied to the DST columns.
				if (info.dstRule == null) {
					cv.putNull(YandexTimezoneColumns.DST_MONTH);
					cv.putNull(YandexTimezoneColumns.DST_WEEK);
					cv.putNull(YandexTimezoneColumns.DST_WEEK_DAY);
					cv.putNull(YandexTimezoneColumns.DST_HOUR);
					cv.putNull(YandexTimezoneColumns.DST_MINUTES);
				} else {
					if (info.dstRule instanceof TimezoneInfo.MonthWeekDayRule) {
						final TimezoneInfo.MonthWeekDayRule monthWeekDayRule = (TimezoneInfo.MonthWeekDayRule) info.dstRule;
						cv.put(YandexTimezoneColumns.DST_MONTH, monthWeekDayRule.month);
						cv.put(YandexTimezoneColumns.DST_WEEK, monthWeekDayRule.week);
						cv.put(YandexTimezoneColumns.DST_WEEK_DAY, monthWeekDayRule.weekDay);
						cv.put(YandexTimezoneColumns.DST_HOUR, monthWeekDayRule.hour);
						cv.put(YandexTimezoneColumns.DST_MINUTES, monthWeekDayRule.minutes);
					} else if (info.dstRule instanceof TimezoneInfo.DayOfYearRule) {
						final TimezoneInfo.DayOfYearRule julianRule = (TimezoneInfo.DayOfYearRule) info.dstRule;
						// Same -1 marker in the month column as for the standard rule.
						cv.put(YandexTimezoneColumns.DST_MONTH, TIMEZONE_RULE_JULIAN);
						cv.put(YandexTimezoneColumns.DST_WEEK, julianRule.dayOfYear);
						cv.put(YandexTimezoneColumns.DST_WEEK_DAY, julianRule.feb29isNeverCounted ? 1 : 0);
						cv.put(YandexTimezoneColumns.DST_HOUR, julianRule.hour);
						cv.put(YandexTimezoneColumns.DST_MINUTES, julianRule.minutes);
					}
				}
			}
			
			return cv;
		}

		
		static void checkInitUris(Context clientContext) {
			if (contentUri == null) {
				// Locks on YandexCities.class, the same lock used by YandexCities.checkInitUris,
				// so the two initializations never run at the same time.
				synchronized (YandexCities.class) {
					if (contentUri == null) {
						final String authority = getAuthority(clientContext);
						contentUri = new Uri.Builder().scheme("content").authority(authority).appendPath(CONTENT_PATH).build();
					}
				}
			}
		}
	}
	/**
	 * Yandex Timezones db fields
	 */
	public interface YandexTimezoneColumns extends BaseColumns {
		public static final String TIMEZONE_NAME   	    = "timezone_name"; // text, ex.: "Europe/Moscow"
		public static final String STANDARD_NAME   	    = "standard_name"; // text, ex.: "MSK"
		public static final String STANDARD_OFFSET_MIN 	= "standard_offset_min"; // int32
		public static final String DST_NAME   	        = "dst_name"; // text, ex.: "MSD"
		public static final String DST_BIAS 			= "dst_bias"; // int32
		/**
		 * The -1 marker here changes the meaning of the week and week day columns for the same
		 * rule.
		 */
		public static final String STANDARD_MONTH 		= "standard_month"; // int32, 1..12; TIMEZONE_RULE_JULIAN (-1) means DayOfYearRule
		public static final String STANDARD_WEEK 		= "standard_week"; // int32, 1..5; for DayOfYearRule: day of year
		public static final String STANDARD_WEEK_DAY 	= "standard_week_day"; // int32; for DayOfYearRule: 0 = regular, 1 = feb29 is never counted
		public static final String STANDARD_HOUR 	    = "standard_hour"; // int32
		public static final String STANDARD_MINUTES 	= "standard_minutes"; // int32
		public static final String DST_MONTH 	        = "dst_month"; // int32, 1..12; TIMEZONE_RULE_JULIAN (-1) means DayOfYearRule
		public static final String DST_WEEK 		    = "dst_week"; // int32, 1..5; for DayOfYearRule: day of year
		public static final String DST_WEEK_DAY     	= "dst_week_day"; // int32, be careful: different semantics. For MonthWeekDayRule: day of week. For DayOfYearRule: 0 = regular, 1 = feb29 is never counted
		public static final String DST_HOUR 	        = "dst_hour"; // int32
		public static final String DST_MINUTES 	        = "dst_minutes"; // int32
	}

}
