/*
 * Serves the weather tables from one SQLite database to other components through content URIs.
 * onCreate registers the URI patterns and a database helper. Every query, update and delete then
 * runs the URI through target(), which picks the table and adds the city id and date found in the
 * path to the caller's selection. Writes notify the content resolver, so cursors returned by
 * query, which watch their request URI, can refresh.
 */
package com.torbedor.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.List;

/**
 * The weather provider that {@link WeatherContract} describes, authority {@code <package>.weather}:
 * the update log, the current conditions (one row per city and station language) and the
 * forecasts. A city's rows are addressed as {@code current/<city id>}, {@code forecast/<city id>}
 * and {@code forecast/<city id>/<date>}.
 */
public class WeatherProvider extends ContentProvider {

	private static final Logger logger = Loggers.getLogger("WeatherProvider");

	private static final String DB_NAME = "weather.db";
	private static final int DB_VERSION = 1;

	/**
	 * Codes returned by the UriMatcher; target() and getType() switch on them, so each pattern
	 * added in onCreate needs a case there.
	 */
	private static final int MATCH_UPDATE_STATUS = 1;
	private static final int MATCH_CURRENT = 2;
	private static final int MATCH_CURRENT_CITY = 3;
	private static final int MATCH_FORECAST = 4;
	private static final int MATCH_FORECAST_CITY = 5;
	private static final int MATCH_FORECAST_CITY_DATE = 6;

	private UriMatcher uriMatcher;
	private SQLiteOpenHelper dbHelper;

	/**
	 * Only sets things up: the helper opens or creates the database on the first
	 * getReadableDatabase or getWritableDatabase call, so no disk work happens here.
	 */
	@Override
	public boolean onCreate() {
		final String authority = WeatherContract.getAuthority(getContext());
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, WeatherContract.UpdateStatus.CONTENT_PATH, MATCH_UPDATE_STATUS);
		uriMatcher.addURI(authority, WeatherContract.CurrentConditions.CONTENT_PATH, MATCH_CURRENT);
		// # matches one numeric segment, so a path such as current/abc matches no pattern and is
		// rejected in target().
		uriMatcher.addURI(authority, WeatherContract.CurrentConditions.CONTENT_PATH + "/#", MATCH_CURRENT_CITY);
		uriMatcher.addURI(authority, WeatherContract.Forecast.CONTENT_PATH, MATCH_FORECAST);
		uriMatcher.addURI(authority, WeatherContract.Forecast.CONTENT_PATH + "/#", MATCH_FORECAST_CITY);
		// The date segment must be numeric too, matching the yyyyMMdd integers stored in the date
		// column.
		uriMatcher.addURI(authority, WeatherContract.Forecast.CONTENT_PATH + "/#/#", MATCH_FORECAST_CITY_DATE);

		dbHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// update_status gets a new autoincrement row for every insert, so one city gathers
				// many rows over time.
				db.execSQL("CREATE TABLE update_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER NOT NULL,"
						+ " status INTEGER, timestamp INTEGER, type INTEGER)");
				// current has no _id. The UNIQUE clause with ON CONFLICT REPLACE makes an insert
				// for an existing city and station language remove the old row first. SQLite
				// treats NULL station_lang values as distinct, so such rows never replace each
				// other.
				db.execSQL("CREATE TABLE current (city_id INTEGER NOT NULL, date INTEGER, time INTEGER, station TEXT,"
						+ " station_lang TEXT, temp INTEGER, sky_icon INTEGER, pressure REAL, humidity REAL, wind_dir TEXT,"
						+ " wind_speed REAL, dew_point INTEGER, UNIQUE (city_id, station_lang) ON CONFLICT REPLACE)");
				// forecast keeps each entry as its own row. A city's old rows go away only through
				// a delete on forecast/<city id>, not through a conflict rule.
				db.execSQL("CREATE TABLE forecast (_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER NOT NULL,"
						+ " date INTEGER, time INTEGER, temp_min INTEGER, temp_max INTEGER, wind_dir TEXT, wind_min REAL,"
						+ " wind_max REAL, humidity_min REAL, humidity_max REAL, press_min REAL, press_max REAL,"
						+ " heat_min INTEGER, heat_max INTEGER, icon INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// weather data is refetched, so it is simply dropped
				db.execSQL("DROP TABLE IF EXISTS update_status");
				db.execSQL("DROP TABLE IF EXISTS current");
				db.execSQL("DROP TABLE IF EXISTS forecast");
				// Recreates the schema at the new version after the drop.
				onCreate(db);
			}
		};
		return true;
	}

	/**
	 * The table, selection and arguments for the uri: the city and date from its path, then the
	 * caller's selection.
	 */
	private static final class Target {
		String table;
		String selection;
		String[] args;
	}

	/**
	 * Resolves the uri to a table and merges the path's filters with the caller's. The path
	 * filters come first in both the selection and the argument array, so their ? placeholders
	 * line up. For example, forecast/42 with selection time>? and args {1200} gives (city_id=?)
	 * AND (time>?) with args {42, 1200}. An unknown uri throws IllegalArgumentException.
	 */
	private Target target(Uri uri, String selection, String[] selectionArgs) {
		final Target target = new Target();
		final List<String> segments = uri.getPathSegments();
		String where = null;
		String[] whereArgs = new String[0];
		switch (uriMatcher.match(uri)) {
		case MATCH_UPDATE_STATUS:
			target.table = "update_status";
			break;
		// Segment 0 is the content path and segment 1 the city id, as the matched pattern
		// guarantees.
		case MATCH_CURRENT_CITY:
			where = "city_id=?";
			whereArgs = new String[] { segments.get(1) };
			// fall through
		case MATCH_CURRENT:
			target.table = "current";
			break;
		// Sets the table itself and breaks, because falling into MATCH_FORECAST_CITY below would
		// overwrite where with the city-only filter.
		case MATCH_FORECAST_CITY_DATE:
			where = "city_id=? AND date=?";
			whereArgs = new String[] { segments.get(1), segments.get(2) };
			target.table = "forecast";
			break;
		case MATCH_FORECAST_CITY:
			where = "city_id=?";
			whereArgs = new String[] { segments.get(1) };
			// fall through
		case MATCH_FORECAST:
			target.table = "forecast";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Without a path filter, the caller's selection and args pass through unchanged, null
		// included.
		if (where == null) {
			target.selection = selection;
			target.args = selectionArgs;
		} else {
			// Each part is wrapped in parentheses so that an OR inside the caller's selection
			// cannot escape the city filter.
			target.selection = selection == null ? where : "(" + where + ") AND (" + selection + ")";
			// A null selectionArgs counts as none, leaving only the path's arguments.
			final int extra = selectionArgs == null ? 0 : selectionArgs.length;
			target.args = new String[whereArgs.length + extra];
			System.arraycopy(whereArgs, 0, target.args, 0, whereArgs.length);
			if (extra > 0) {
				System.arraycopy(selectionArgs, 0, target.args, whereArgs.length, extra);
			}
		}
		return target;
	}

	@Override
	public String getType(Uri uri) {
		// Listings of a table map to its directory type; only forecast/<city>/<date> is reported
		// as an item type.
		switch (uriMatcher.match(uri)) {
		case MATCH_UPDATE_STATUS:
			return WeatherContract.UpdateStatus.CONTENT_TYPE;
		case MATCH_CURRENT:
		case MATCH_CURRENT_CITY:
			return WeatherContract.CurrentConditions.CONTENT_TYPE;
		case MATCH_FORECAST:
		case MATCH_FORECAST_CITY:
			return WeatherContract.Forecast.CONTENT_TYPE;
		case MATCH_FORECAST_CITY_DATE:
			return WeatherContract.Forecast.CONTENT_ITEM_TYPE;
		default:
			// An unknown uri gives null here rather than the exception the data methods throw.
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Rejects unsupported uris before the database is opened.
		final Target target = target(uri, selection, selectionArgs);
		final Cursor cursor = dbHelper.getReadableDatabase().query(target.table, projection, target.selection, target.args, null, null, sortOrder);
		// The cursor watches the request uri, so a later notifyChange on that uri, or on one
		// beneath it, lets a loader query again.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * update_status takes a new row; current and forecast take a row of a city (city_id), a
	 * current row replacing the city's row of the same station language.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts accept only a table's base uri; current/<id> and forecast/<id> are rejected even
		// though target() knows them.
		final int match = uriMatcher.match(uri);
		if (match != MATCH_UPDATE_STATUS && match != MATCH_CURRENT && match != MATCH_FORECAST) {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Called with no selection, only to pick the table; insert has no where clause.
		final Target target = target(uri, null, null);
		// insertOrThrow turns a failed insert, such as one without the NOT NULL city_id, into a
		// SQLException instead of returning -1.
		final long rowId = dbHelper.getWritableDatabase().insertOrThrow(target.table, null, values);
		// An update_status row comes back as the status uri plus its row id. A current or forecast
		// row comes back as the uri plus its city id, the same uri a query for that city uses, so
		// that query's observers hear of the insert.
		final Uri result = match == MATCH_UPDATE_STATUS ? uri.buildUpon().appendPath(Long.toString(rowId)).build()
				: uri.buildUpon().appendPath(values.getAsString("city_id")).build();
		logger.d("insert: " + result + " " + values);
		// Notifies the returned uri rather than the table uri.
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final Target target = target(uri, selection, selectionArgs);
		final int count = dbHelper.getWritableDatabase().update(target.table, values, target.selection, target.args);
		// Skips the notification when nothing matched, so an update that changes nothing wakes no
		// observers.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final Target target = target(uri, selection, selectionArgs);
		// A null selection with no path filter deletes every row of the table.
		final int count = dbHelper.getWritableDatabase().delete(target.table, target.selection, target.args);
		logger.d("delete: " + uri + " " + count + " rows");
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
