/*
 * Implements the Cities operations on top of a content provider. City and timezone lookups build a
 * provider URI, query it with a fixed projection, copy the first row into a CityInfo or
 * TimezoneInfo, and close the cursor on every path. The city picker is started as an explicit
 * ACTION_PICK intent on the host's UI thread. Reads and writes of the current location go to the
 * provider's current-location URI, and scheduling is handed to CitiesHelper together with the
 * application context and this class's logger. The language is chosen once, in the constructor,
 * from the default locale and is put into every city and nearest-city URI, so names come back in
 * that language.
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
import com.norvolin.cities.provider.YandexCitiesContract;
import com.norvolin.cities.provider.YandexCitiesContract.YandexCurrentLocation;
import com.norvolin.cities.provider.YandexCitiesContract.YandexTimezoneColumns;
import com.norvolin.cities.provider.YandexCitiesContract.YandexTimezones;

import java.util.Locale;

/**
 * {@link Cities} implementation backed by the Yandex cities content provider.
 */
public class YandexCities implements Cities {

	/**
	 * Taken from the context given to the constructor; every query, insert and update in this
	 * class goes through it.
	 */
	protected ContentResolver contentResolver;
	protected Context context;
	/**
	 * Language of the city names and of the weather service, from the default locale.
	 */
	protected String weatherServiceLang;

	/**
	 * Static and shared by all instances; it uses the same "Cities" tag as the picker activity.
	 */
	private static Logger logger = Loggers.getLogger("Cities");

	/**
	 * Column order must match the INDEX_* constants below.
	 */
	private static final String[] CITY_PROJECTION = {
		YandexCitiesContract.YandexCities.CITY_NAME,
		YandexCitiesContract.YandexCities.UTC_OFFSET_MINUTES,
		YandexCitiesContract.YandexCities.TIMEZONE_ID,
		YandexCitiesContract.YandexCities.LATITUDE,
		YandexCitiesContract.YandexCities.LONGITUDE,
	};

	/**
	 * Positions in CITY_PROJECTION. queryCity reads the columns by position, not by name, so
	 * reordering the projection without these constants gives wrong fields.
	 */
	private static final int INDEX_CITY_NAME = 0;
	private static final int INDEX_UTC_OFFSET_MINUTES = 1;
	private static final int INDEX_TIMEZONE_ID = 2;
	private static final int INDEX_LATITUDE = 3;
	private static final int INDEX_LONGITUDE = 4;

	/**
	 * Column order must match the TZ_INDEX_* constants below.
	 */
	private static final String[] TIMEZONE_PROJECTION = {
		YandexTimezoneColumns.TIMEZONE_NAME,
		YandexTimezoneColumns.STANDARD_NAME,
		YandexTimezoneColumns.STANDARD_OFFSET_MIN,
		YandexTimezoneColumns.DST_NAME,
		YandexTimezoneColumns.DST_BIAS,
		YandexTimezoneColumns.STANDARD_MONTH,
		YandexTimezoneColumns.STANDARD_WEEK,
		YandexTimezoneColumns.STANDARD_WEEK_DAY,
		YandexTimezoneColumns.STANDARD_HOUR,
		YandexTimezoneColumns.STANDARD_MINUTES,
		YandexTimezoneColumns.DST_MONTH,
		YandexTimezoneColumns.DST_WEEK,
		YandexTimezoneColumns.DST_WEEK_DAY,
		YandexTimezoneColumns.DST_HOUR,
		YandexTimezoneColumns.DST_MINUTES,
	};

	/**
	 * TZ_INDEX_STANDARD_RULE and TZ_INDEX_DST_RULE each mark the start of a run of five rule
	 * columns in TIMEZONE_PROJECTION: 5..9 for standard time and 10..14 for DST. readRule reads
	 * from index to index + 4.
	 */
	private static final int TZ_INDEX_NAME = 0;
	private static final int TZ_INDEX_STANDARD_NAME = 1;
	private static final int TZ_INDEX_STANDARD_OFFSET_MIN = 2;
	private static final int TZ_INDEX_DST_NAME = 3;
	private static final int TZ_INDEX_DST_BIAS = 4;
	private static final int TZ_INDEX_STANDARD_RULE = 5;
	private static final int TZ_INDEX_DST_RULE = 10;

	/**
	 * Protected, so only subclasses or classes in this package can construct it.
	 */
	protected YandexCities(Context context) {
		// Only the application context is kept, so no Activity is held for the object's lifetime.
		this.context = context.getApplicationContext();
		contentResolver = context.getContentResolver();
		// Computed once. If the locale changes later, the new language is used only by a new
		// instance.
		weatherServiceLang = YandexCitiesContract.YandexCities.getYandexWeatherLang(Locale.getDefault().getLanguage());
	}

	public void init() {
		// nothing to do: the provider opens its database on first use
	}

	/**
	 * The intent is built on the calling thread, but startActivityForResult runs on the host's UI
	 * thread, and the pick comes back to the host's onActivityResult with requestCode. Any extras
	 * given are copied onto the intent for the picker to read.
	 */
	public void startCitySelection(final Activity host, final int requestCode, Bundle extras) {
		// Explicit component: the application context plus the picker class, so no other app can
		// answer this ACTION_PICK.
		final Intent intent = new Intent(context, SPBCitySelectionActivity.class);
		intent.setAction(Intent.ACTION_PICK);
		// The picker searches the cities under this URI.
		intent.setDataAndType(YandexCitiesContract.YandexCities.getContentUri(context), YandexCitiesContract.YandexCities.CONTENT_TYPE);
		if (extras != null) {
			intent.putExtras(extras);
		}

		host.runOnUiThread(new Runnable() {
			public void run() {
				// The exception is logged, not thrown, because the Runnable may run after this
				// method has returned and no caller is left to catch it. In that case the host
				// gets no result.
				try {
					host.startActivityForResult(intent, requestCode);
				} catch (Exception e) {
					logger.e("Failed to start city selection: " + e, e);
				}
			}
		});
	}

	/**
	 * The city with its name in {@link #weatherServiceLang}, or null if there is no such city.
	 */
	public CityInfo queryCity(int cityId) {
		logger.d("queryCity: cityId=" + cityId + " lang=" + weatherServiceLang);

		CityInfo result = null;
		Cursor cursor = null;
		// The URI carries both the id and weatherServiceLang, so the name in the returned row is
		// already in that language.
		Uri uri = YandexCitiesContract.YandexCities.getUri(context, cityId, weatherServiceLang);
		try {
			cursor = contentResolver.query(uri, CITY_PROJECTION, null, null, null);
			// Only the first row is read. A null cursor or an empty result leaves result null.
			if (cursor != null && cursor.moveToFirst()) {
				result = new CityInfo(cityId, cursor.getString(INDEX_CITY_NAME));
				result.latitude = cursor.getDouble(INDEX_LATITUDE);
				result.longitude = cursor.getDouble(INDEX_LONGITUDE);
				result.timezoneId = cursor.getInt(INDEX_TIMEZONE_ID);
				result.utcOffsetMin = cursor.getInt(INDEX_UTC_OFFSET_MINUTES);
			}
		} finally {
			// Closed in finally so that a getter throwing mid-row does not leak the cursor.
			if (cursor != null) cursor.close();
		}

		logger.d("queryCity: " + result);
		return result;
	}

	/**
	 * The timezone with its rules, or null if there is no such timezone.
	 */
	public TimezoneInfo queryTimezone(int timezoneId) {
		logger.d("queryTimezone: timezoneId=" + timezoneId);

		TimezoneInfo result = null;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(YandexTimezones.getUri(context, timezoneId), TIMEZONE_PROJECTION, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = new TimezoneInfo();
				result.timezoneName = cursor.getString(TZ_INDEX_NAME);
				result.standardName = cursor.getString(TZ_INDEX_STANDARD_NAME);
				result.standardOffsetMin = cursor.getInt(TZ_INDEX_STANDARD_OFFSET_MIN);
				result.dstName = cursor.getString(TZ_INDEX_DST_NAME);
				result.dstBiasMin = cursor.getInt(TZ_INDEX_DST_BIAS);
				// a timezone stored with its name only has no offset either
				result.hasTimezoneRules = !cursor.isNull(TZ_INDEX_STANDARD_OFFSET_MIN);
				// Both rules are always attempted. Each comes back null when its month column is
				// null, independently of hasTimezoneRules.
				result.standardRule = readRule(cursor, TZ_INDEX_STANDARD_RULE);
				result.dstRule = readRule(cursor, TZ_INDEX_DST_RULE);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		logger.d("queryTimezone: " + result);
		return result;
	}

	/**
	 * Reads the five rule columns month, week, week day, hour, minutes from index on; null if the
	 * month is null. Month -1 marks a DayOfYearRule (see YandexTimezones.TIMEZONE_RULE_JULIAN).
	 */
	private static TimezoneInfo.Rule readRule(Cursor cursor, int index) {
		if (cursor.isNull(index)) {
			return null;
		}
		final TimezoneInfo.Rule rule;
		int month = cursor.getInt(index);
		// Example: with index 5 and a month equal to TIMEZONE_RULE_JULIAN, column 6 becomes
		// dayOfYear and column 7 the Feb 29 flag (exactly 1 means true). With any other month, say
		// 3, column 6 is the week and column 7 the weekday.
		if (month == YandexTimezones.TIMEZONE_RULE_JULIAN) {
			TimezoneInfo.DayOfYearRule dayOfYearRule = new TimezoneInfo.DayOfYearRule();
			dayOfYearRule.dayOfYear = cursor.getInt(index + 1);
			dayOfYearRule.feb29isNeverCounted = cursor.getInt(index + 2) == 1;
			rule = dayOfYearRule;
		} else {
			TimezoneInfo.MonthWeekDayRule monthWeekDayRule = new TimezoneInfo.MonthWeekDayRule();
			monthWeekDayRule.month = month;
			monthWeekDayRule.week = cursor.getInt(index + 1);
			monthWeekDayRule.weekDay = cursor.getInt(index + 2);
			rule = monthWeekDayRule;
		}
		// Hour and minutes are at the same offsets, index + 3 and index + 4, for both kinds of
		// rule.
		rule.hour = cursor.getInt(index + 3);
		rule.minutes = cursor.getInt(index + 4);
		return rule;
	}

	public CurrentLocationInfo queryCurrentLocation() {
		return YandexCurrentLocation.queryCurrentLocationInfo(context, contentResolver);
	}

	/**
	 * This method and the next three pass the application context and this class's logger to
	 * CitiesHelper, which does the work. rescheduleCurrentLocationUpdates also passes this
	 * instance.
	 */
	public void updateCurrentLocation(boolean forceUpdate, int triggerPolicy) {
		CitiesHelper.updateCurrentLocation(forceUpdate, null, context, logger, triggerPolicy);
	}

	public void scheduleCurrentLocationUpdates(long intervalMs) {
		CitiesHelper.scheduleCurrentLocationUpdates(intervalMs, context, logger);
	}

	public void rescheduleCurrentLocationUpdates() {
		CitiesHelper.rescheduleCurrentLocationUpdates(this, context, logger);
	}

	public void cancelCurrentLocationUpdates() {
		CitiesHelper.cancelCurrentLocationUpdates(context, logger);
	}

	/**
	 * Writes the current-location rows that match where, and returns the row count the resolver
	 * reports.
	 */
	public int updateCurrentLocation(ContentValues values, String where, String[] selectionArgs) {
		return contentResolver.update(YandexCurrentLocation.getContentUri(context), values, where, selectionArgs);
	}

	/**
	 * Returns the URI of the new row as given by ContentResolver.insert.
	 */
	public Uri insertCurrentLocation(ContentValues initialValues) {
		return contentResolver.insert(YandexCurrentLocation.getContentUri(context), initialValues);
	}

	/**
	 * The provider returns the cities in the order the nearest-city service gives them; it takes no
	 * limit, so limit is not applied.
	 */
	public Cursor queryNearestCities(Location loc, String[] projection, String selection, String[] selectionArgs, String order, int limit) {
		// Coordinates go into the URI as Double.toString text, for example 59.93 becomes "59.93".
		// Projection, selection, arguments and order reach the provider unchanged.
		final Uri uri = YandexCitiesContract.YandexCities.buildNearestCitiesQuery(context,
				Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()), weatherServiceLang);
		return contentResolver.query(uri, projection, selection, selectionArgs, order);
	}

	public CurrentLocationPreferences createCurrentLocationPreferences() {
		// Each call creates a new instance over the "current-location-yandex" preferences file.
		// The caller owns it and calls dispose.
		return new CurrentLocationPreferences(context, "current-location-yandex");
	}

	public Uri getCurrentLocationUri() {
		return YandexCurrentLocation.getContentUri(context);
	}

	/**
	 * Unlike the URI built in queryCity, this one carries no language.
	 */
	public Uri getCityUri(int cityId) {
		return YandexCitiesContract.YandexCities.getUri(context, cityId);
	}
}
