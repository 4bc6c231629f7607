/*
 * Defines the content-provider contract for weather data: column names, content URIs, MIME type
 * strings, default projections and cursor-to-model converters for the update status, current
 * conditions and forecast tables. The authority is built lazily from the calling app's package
 * name plus a fixed suffix and cached in a static field. Each table class then caches its own
 * content URI, built from that authority on first use. In each class the index constants follow
 * the order of DEFAULT_PROJECTION, so fromDefaultCursor reads the right columns only from cursors
 * queried with that projection.
 */
package com.torbedor.weather.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torbedor.weather.model.CurrentConditionsBuilder;
import com.torbedor.weather.model.ForecastBuilder;

public final class WeatherContract {

	private static final String WEATHER_AUTHORITY_SUFFIX = ".weather";
	private static String weatherProviderAuthority;
	/**
	 * Lazily builds and caches the authority with double-checked locking, so the package name of
	 * the first context passed wins and later contexts are ignored; for a package
	 * "com.example.app" the authority is "com.example.app.weather".
	 */
	static String getAuthority(Context clientContext) {
	    if (weatherProviderAuthority == null) {
	        synchronized (WeatherContract.class) {
	            if (weatherProviderAuthority == null) {
	                weatherProviderAuthority = clientContext.getPackageName() + WEATHER_AUTHORITY_SUFFIX;
	            }
	        }
	    }
	    return weatherProviderAuthority;
	}
	
	/**
	 * Extends BaseColumns, so _ID and _COUNT are inherited alongside these names.
	 */
	public interface UpdateStatusColumns extends BaseColumns {
		final static String TYPE = "type";
		final static String STATUS = "status";
		final static String TIMESTAMP = "timestamp";
		final static String CITY_ID = "city_id";
	}

	/**
	 * Rows record an update attempt per city and update type, with its status and timestamp;
	 * fromDefaultCursor folds them into one model per city.
	 */
	public final static class UpdateStatus implements UpdateStatusColumns {
		public static final String CONTENT_PATH = "update_status";
	    private static void initUris(final String authority) {
	        if (contentUri == null) {
	            synchronized (UpdateStatus.class) {
	                if (contentUri == null) {
	                    contentUri = Uri.parse("content://" + authority + "/" + CONTENT_PATH);
	                }
	            }
	        }
	    }
	    /**
	     * Takes the WeatherContract lock and then, inside initUris, the UpdateStatus lock, so the
	     * nested locks are taken in the same order on every call.
	     */
	    static void checkInitUris(Context clientContext) {
            if (contentUri == null) {
                synchronized (WeatherContract.class) {
                    if (contentUri == null) {
                        initUris(getAuthority(clientContext));
                    }
                }
            }
	    }
	    /**
	     * A context is needed only for the first call, to resolve the authority; later calls
	     * return the cached URI.
	     */
	    public static Uri getContentUri(Context clientContext) {
	        checkInitUris(clientContext);
	        return contentUri;
	    }
	    private static Uri contentUri;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.torbedor.eventslog";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.torbedor.eventslog";
		
		/**
		 * Codes stored in the TYPE column; fromDefaultCursor switches on them, and rows holding
		 * any other code have no effect.
		 */
		public final static int UPDATE_TYPE_CURRENT_CONDITIONS = 1;
		public final static int UPDATE_TYPE_FORECAST = 2;
		
		public final static String[] DEFAULT_PROJECTION = new String[] {
			CITY_ID,
			STATUS,
			TIMESTAMP,
			TYPE
		};
		
		/**
		 * These indices match the order of DEFAULT_PROJECTION, so reordering one without the other
		 * makes fromDefaultCursor read the wrong columns.
		 */
		public final static int DEFAULT_CITY_ID_INDEX = 0;
		public final static int DEFAULT_STATUS_INDEX = 1;
		public final static int DEFAULT_TIMESTAMP_INDEX = 2;
		public final static int DEFAULT_TYPE_INDEX = 3;
		
		/**
		 * Walks every row of the cursor. For each update type it keeps the status of the newest
		 * row and, separately, the newest timestamp whose status is 1. Comparisons use strict
		 * greater-than, so among rows with equal timestamps the first one read wins. Example:
		 * forecast rows (status 999, time 200) then (status 1, time 100) give forecastStatus 999,
		 * latest time 200 and latest successful time 100. An empty cursor returns the model as
		 * constructed. The cursor is left past its last row and is not closed here.
		 */
		public static com.torbedor.weather.model.UpdateStatus fromDefaultCursor(int cityId, Cursor cursor) {
			com.torbedor.weather.model.UpdateStatus updateStatus = new com.torbedor.weather.model.UpdateStatus(cityId);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Rows for other cities are skipped, so a cursor spanning several cities can
					// be passed in.
					final int id = cursor.getInt(DEFAULT_CITY_ID_INDEX);
					if (id == cityId) {
						int normalizedStatus = cursor.getInt(DEFAULT_STATUS_INDEX);
						long timestamp = cursor.getLong(DEFAULT_TIMESTAMP_INDEX);
						switch (cursor.getInt(DEFAULT_TYPE_INDEX)) {
						case UPDATE_TYPE_CURRENT_CONDITIONS:
							if (timestamp > updateStatus.latestCurrentConditionsTimestamp) {
								updateStatus.currentConditionsStatus = normalizedStatus;
								updateStatus.latestCurrentConditionsTimestamp = timestamp;
							}
							// status 1 means a successful update
							if (normalizedStatus == 1
							        && timestamp > updateStatus.latestSuccessfulCurrentConditionsTimestamp) {
							    updateStatus.latestSuccessfulCurrentConditionsTimestamp = timestamp;
							}
							break;
						case UPDATE_TYPE_FORECAST:
							if (timestamp > updateStatus.latestForecastTimestamp) {
								updateStatus.forecastStatus = normalizedStatus;
								updateStatus.latestForecastTimestamp = timestamp;
							}
                            if (normalizedStatus == 1
                                    && timestamp > updateStatus.latestSuccessfulForecastTimestamp) {
                                updateStatus.latestSuccessfulForecastTimestamp = timestamp;
                            }
							break;
						}
					}
					// Must run for matching and non-matching rows alike, or the loop would never
					// reach isAfterLast.
					cursor.moveToNext();
				}
			}
			return updateStatus;
		}
	}
	
	/**
	 * Unlike the other column sets this does not extend BaseColumns, and the projection below has
	 * no _ID.
	 */
	public interface CurrentConditionsColumns {
		final static String DATE = "date";
		final static String TIME = "time";
		final static String STATION = "station";
		final static String STATION_LANG = "station_lang";
		final static String TEMP = "temp";
		final static String SKY_ICON = "sky_icon";
		final static String PRESSURE = "pressure";
		final static String HUMIDITY = "humidity";
		final static String WIND_DIRECTION = "wind_dir";
		final static String WIND_SPEED = "wind_speed";
		final static String DEW_POINT = "dew_point";
		final static String CITY_ID = "city_id";
	}

	public final static class CurrentConditions implements CurrentConditionsColumns {
		private CurrentConditions() {}
		
		public static final String CONTENT_PATH = "current";
		private static void initUris(final String authority) {
		    if (contentUri == null) {
		        synchronized (CurrentConditions.class) {
		            if (contentUri == null) {
		                contentUri = Uri.parse("content://" + authority + "/"
		                        + CONTENT_PATH);
		            }
		        }
		    }
		}
		static void checkInitUris(Context clientContext) {
            if (contentUri == null) {
                synchronized (WeatherContract.class) {
                    if (contentUri == null) {
                        initUris(getAuthority(clientContext));
                    }
                }
            }
		}
		public static Uri getContentUri(Context clientContext) {
		    checkInitUris(clientContext);
		    return contentUri;
		}
		private static Uri contentUri;
		/**
		 * Appends the city ID as a numeric path segment, so city 213 gives ".../current/213".
		 */
		public static Uri getUri(Context clientContext, int cityId) {
		    return ContentUris.withAppendedId(getContentUri(clientContext), cityId);
		}
		

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.torbedor.current";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.torbedor.current";
		
		public final static String[] DEFAULT_PROJECTION = new String[] {
			CITY_ID,
			STATION,
			STATION_LANG,
			DATE,
			TIME,
			TEMP,
			SKY_ICON,
			PRESSURE,
			HUMIDITY,
			WIND_DIRECTION,
			WIND_SPEED,
			DEW_POINT
		};
		
		public final static int DEFAULT_CITY_ID_INDEX = 0;
		public final static int DEFAULT_STATION_INDEX = 1;
		public final static int DEFAULT_STATION_LANG_INDEX = 2;
		public final static int DEFAULT_DATE_INDEX = 3;
		public final static int DEFAULT_TIME_INDEX = 4;
		public final static int DEFAULT_TEMP_INDEX = 5;
		public final static int DEFAULT_SKY_ICON_INDEX = 6;
		public final static int DEFAULT_PRESSURE_INDEX = 7;
		public final static int DEFAULT_HUMIDITY_INDEX = 8;
		public final static int DEFAULT_WIND_DIRECTION_INDEX = 9;
		public final static int DEFAULT_WIND_SPEED_INDEX = 10;
		public final static int DEFAULT_DEW_POINT_INDEX = 11;
		
		/**
		 * Reads only the row the cursor is already on and never moves it, so the caller must
		 * position it first. The city ID is read unconditionally; every other field is passed to
		 * the builder only when its column is non-null, leaving the builder's own values for null
		 * columns.
		 */
		public static com.torbedor.weather.model.CurrentConditions fromDefaultCursor(Cursor cur) {
			CurrentConditionsBuilder builder = new CurrentConditionsBuilder();
			builder.withCityId(cur.getInt(DEFAULT_CITY_ID_INDEX));
			if (!cur.isNull(DEFAULT_STATION_INDEX))
				builder.withStationName(cur.getString(DEFAULT_STATION_LANG_INDEX), cur.getString(DEFAULT_STATION_INDEX));
			if (!cur.isNull(DEFAULT_DATE_INDEX))
				builder.withDateUTC(cur.getInt(DEFAULT_DATE_INDEX));
			if (!cur.isNull(DEFAULT_TIME_INDEX))
				builder.withTimeUTC(cur.getInt(DEFAULT_TIME_INDEX));
			if (!cur.isNull(DEFAULT_SKY_ICON_INDEX))
				builder.withSkyIcon(cur.getInt(DEFAULT_SKY_ICON_INDEX));
			if (!cur.isNull(DEFAULT_TEMP_INDEX))
				builder.withTempDefaultUnits(cur.getInt(DEFAULT_TEMP_INDEX));
			if (!cur.isNull(DEFAULT_PRESSURE_INDEX))
				builder.withPressureDefaultUnits(cur.getFloat(DEFAULT_PRESSURE_INDEX));
			if (!cur.isNull(DEFAULT_WIND_SPEED_INDEX))
				builder.withWindSpeedDefaultUnits(cur.getFloat(DEFAULT_WIND_SPEED_INDEX));
			if (!cur.isNull(DEFAULT_HUMIDITY_INDEX))
				builder.withRelativeHumidityDefaultUnits(cur.getFloat(DEFAULT_HUMIDITY_INDEX));
			if (!cur.isNull(DEFAULT_WIND_DIRECTION_INDEX))
				builder.withWindDirDefaultUnits(cur.getString(DEFAULT_WIND_DIRECTION_INDEX));
			if (!cur.isNull(DEFAULT_DEW_POINT_INDEX))
				builder.withDewPointDefaultUnits(cur.getInt(DEFAULT_DEW_POINT_INDEX));
			// The timestamp is the time of reading, not a value stored in the row.
			builder.withTimestamp(System.currentTimeMillis());
			return builder.build();
		}
	}
	
	/**
	 * Declares more columns than the default projection reads; the wind, humidity, pressure and
	 * heat columns are not in DEFAULT_PROJECTION.
	 */
	public interface ForecastColumns extends BaseColumns {
		final static String DATE = "date";
		final static String TIME = "time";
		
		final static String TEMP_MIN = "temp_min";
		final static String TEMP_MAX = "temp_max";
		
		final static String WIND_DIRECTION = "wind_dir";
		
		final static String WIND_SPEED_MIN = "wind_min";
		final static String WIND_SPEED_MAX = "wind_max";
		
		final static String HUMIDITY_MIN = "humidity_min";
		final static String HUMIDITY_MAX = "humidity_max";
		
		final static String PRESSURE_MIN = "press_min";
		final static String PRESSURE_MAX = "press_max";
		
		final static String HEAT_INDEX_MIN = "heat_min";
        final static String HEAT_INDEX_MAX = "heat_max";
		
		final static String ICON = "icon";
		final static String CITY_ID = "city_id";
	}
	
	public final static class Forecast implements ForecastColumns {
		private Forecast() {}
		
		public static final String CONTENT_PATH = "forecast";
		private static void initUris(final String authority) {
		    if (contentUri == null) {
		        synchronized (Forecast.class) {
		            if (contentUri == null) {
		                contentUri = Uri.parse("content://" + authority + "/"
		                        + CONTENT_PATH);
		            }
		        }
		    }
		}
		static void checkInitUris(Context clientContext) {
            if (contentUri == null) {
                synchronized (WeatherContract.class) {
                    if (contentUri == null) {
                        initUris(getAuthority(clientContext));
                    }
                }
            }
		}
		public static Uri getContentUri(Context clientContext) {
		    checkInitUris(clientContext);
			return contentUri;
		}
		private static Uri contentUri;
		/**
		 * Adds the city ID as a decimal path segment, for example ".../forecast/213".
		 */
		public static Uri getCityUri(Context clientContext, int cityId) {
			return Uri.withAppendedPath(getContentUri(clientContext), Integer.toString(cityId));
		}
		/**
		 * Adds two segments, city ID first and then date, both as decimal strings.
		 */
		public static Uri getCityDateUri(Context clientContext, int cityId, int date) {
			Uri uri = Uri.withAppendedPath(getContentUri(clientContext), Integer.toString(cityId));
			return Uri.withAppendedPath(uri, Integer.toString(date));
		}

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.torbedor.forecast";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.torbedor.forecast";
		
		/**
		 * _ID comes first, so every index below is one higher than its position among the data
		 * columns.
		 */
		public final static String[] DEFAULT_PROJECTION = new String[] {
			_ID,
			CITY_ID,
			DATE,
			TIME,
			TEMP_MIN,
			TEMP_MAX,
			ICON
		};
		
		public final static int DEFAULT_ID_INDEX = 0;
		public final static int DEFAULT_CITY_ID_INDEX = 1;
		public final static int DEFAULT_DATE_INDEX = 2;
		public final static int DEFAULT_TIME_INDEX = 3;
		public final static int DEFAULT_TEMP_MIN_INDEX = 4;
		public final static int DEFAULT_TEMP_MAX_INDEX = 5;
		public final static int DEFAULT_ICON_INDEX = 6;
		
		/**
		 * Reads the current row only, without moving the cursor. Each column is read as a string
		 * and parsed with Integer.parseInt. A null column is skipped and leaves the builder's
		 * value, while a non-integer string throws NumberFormatException. The _ID column is in the
		 * projection but is not read here.
		 */
		public static com.torbedor.weather.model.Forecast fromDefaultCursor(Cursor cur) {
			String temp;
			ForecastBuilder fb = new ForecastBuilder();
			temp = cur.getString(DEFAULT_CITY_ID_INDEX);
			if(temp != null) fb.withCityId(Integer.parseInt(temp));
			temp = cur.getString(DEFAULT_DATE_INDEX);
			if(temp != null) fb.withDateLocal(Integer.parseInt(temp));
			temp = cur.getString(DEFAULT_TIME_INDEX);
			if(temp != null) fb.withTimeLocal(Integer.parseInt(temp));
			
			temp = cur.getString(DEFAULT_TEMP_MAX_INDEX);
			if(temp != null) fb.withMaxTempDefaultUnits(Integer.parseInt(temp));
			temp = cur.getString(DEFAULT_TEMP_MIN_INDEX);
			if(temp != null) fb.withMinTempDefaultUnits(Integer.parseInt(temp));
			
			temp = cur.getString(DEFAULT_ICON_INDEX);
			if(temp != null) fb.withIcon(Integer.parseInt(temp));
			
			// Stamped with the time of reading, as with current conditions.
			fb.withTimestamp(System.currentTimeMillis());
			
			return fb.build();
		}
	}

    /**
     * Only static members are used, so the class cannot be instantiated.
     */
    private WeatherContract() {
    }
}
