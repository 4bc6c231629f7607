/*
 * Exercises the cities content provider through the application's ContentResolver. It covers
 * queries from the bundled database, the current-location row, nearest-city lookups through a stub
 * HTTP service, upserts, MIME types by URI, and refusals. column reads one column of every row as
 * strings and always closes the cursor.
 */
package com.norvolin.cities.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norvolin.cities.nearestcity.yandex.YandexNearestCityClient;
import com.norvolin.cities.provider.YandexCitiesContract.YandexCities;
import com.norvolin.cities.provider.YandexCitiesContract.YandexCurrentLocation;
import com.norvolin.cities.provider.YandexCitiesContract.YandexTimezones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NearestCityServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YandexCitiesProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = context.getContentResolver();

	/**
	 * getString gives the text form of numeric columns, which is why ids and offsets are compared
	 * as strings such as "1002".
	 */
	private static List<String> column(Cursor cursor, int index) {
		List<String> values = new ArrayList<String>();
		try {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(index));
			}
		} finally {
			cursor.close();
		}
		return values;
	}

	@Test
	public void servesCitiesTimezonesAndTheCurrentLocationFromTheAssetDatabase() throws Exception {
		// Seven cities have English names, so this count covers the whole bundled list for one
		// language.
		assertEquals(7, column(cr.query(YandexCities.getContentUri(context), new String[] { "city_id" }, "lang=?", new String[] { "en" }, null), 0).size());
		assertEquals(List.of("Київ"), column(cr.query(YandexCities.getUri(context, 1003, "uk"), new String[] { "city_name" }, null, null, null), 0));
		// the prefix matches in any language; the names come in the language asked for
		assertEquals(List.of("Moscow"), column(cr.query(YandexCities.getFilterUri(context, "моск", "en"), null, null, null, null), YandexCities.INDEX_FILTER_CITY_NAME));
		assertEquals(List.of("Europe/Kiev"), column(cr.query(YandexTimezones.getUri(context, 2), new String[] { "timezone_name" }, null, null, null), 0));
		assertEquals(5, column(cr.query(YandexTimezones.getContentUri(context), null, null, null, null), 0).size());

		ContentValues values = new ContentValues();
		values.put("city_id", 1002);
		values.put("positioning_status", 1);
		// The first update sets a city and a status. The second update sets only the timestamp and
		// must keep that city, as the query by last_updated_utc shows.
		assertEquals(1, cr.update(YandexCurrentLocation.getContentUri(context), values, null, null));
		values.clear();
		values.put("last_updated_utc", 42L);
		assertEquals(1, cr.update(YandexCurrentLocation.getContentUri(context), values, null, null));
		// Index 1 is read, so city_id must be the second column of this table's default
		// projection.
		assertEquals(List.of("1002"), column(cr.query(YandexCurrentLocation.getContentUri(context), null, "last_updated_utc=42", null, null), 1));

		File dest = new File(context.getCacheDir(), "export");
		dest.mkdirs();
		// The export must produce a database file in dest that opens read-only with user version
		// 1004.
		assertTrue(YandexCitiesProvider.exportCitiesDB(context, dest));
		SQLiteDatabase exported = SQLiteDatabase.openDatabase(new File(dest, "yandexcities.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			assertEquals(1004, exported.getVersion());
		} finally {
			exported.close();
		}
	}

	@Test
	public void findsTheNearestCitiesThroughTheService() throws Exception {
		NearestCityServer server = new NearestCityServer();
		// The client takes its service URL from this system property, so setting it points lookups
		// at the local stub server.
		System.setProperty(YandexNearestCityClient.URL_PROPERTY, server.getUrl());
		try {
			// near Yekaterinburg: the service's nearest city is not in the database and is skipped
			Uri uri = YandexCities.buildNearestCitiesQuery(context, "56.8", "60.6", "ru");
			assertEquals(List.of("Казань", "Москва", "Санкт-Петербург", "Киев"), column(cr.query(uri, null, "lang=?", new String[] { "ru" }, null), YandexCities.DEFAULT_YANDEX_CITY_NAME_INDEX));
		} finally {
			// Clearing the property in finally keeps a failed assertion from leaving later queries
			// pointed at a stopped server.
			System.clearProperty(YandexNearestCityClient.URL_PROPERTY);
			server.stop();
		}
		// no service, or no location: no cities
		assertEquals(0, column(cr.query(YandexCities.buildNearestCitiesQuery(context, "56.8", "60.6", "ru"), null, null, null, null), 0).size());
		assertEquals(0, column(cr.query(YandexCities.getContentUri(context).buildUpon().appendPath("nearest").build(), null, null, null, null), 0).size());
	}

	@Test
	public void currentLocationUpdateHonoursItsSelectionArgs() {
		Uri uri = YandexCurrentLocation.getContentUri(context);
		ContentValues values = new ContentValues();
		values.put("city_id", 1001);
		values.put("lat", 55.75);
		values.put("positioning_status", 1);
		cr.insert(uri, values);

		ContentValues status = new ContentValues();
		status.put("positioning_status", 2);
		// The selection and its argument are applied, so only the row for city 1001 changes.
		assertEquals(1, cr.update(uri, status, "city_id=?", new String[] { "1001" }));
		assertEquals(List.of("1001"), column(cr.query(uri, null, "positioning_status=2", null, null), 1));
		// a selection that the row does not meet changes nothing
		assertEquals(0, cr.update(uri, status, "city_id=?", new String[] { "1002" }));
		// lat is unchanged, so the status update did not overwrite other columns.
		assertEquals(List.of("55.75"), column(cr.query(uri, new String[] { "lat" }, "city_id=1001", null, null), 0));
	}

	@Test
	public void aCityNameIsUpdatedByItselfForItsLanguage() {
		ContentValues name = new ContentValues();
		name.put("city_name", "Moskva");
		name.put("lang", "en");
		// The URI picks the city by id alone, while lang in the values picks which name row
		// changes.
		assertEquals(1, cr.update(YandexCities.getUri(context, 1001), name, null, null));
		assertEquals(List.of("Moskva"), column(cr.query(YandexCities.getUri(context, 1001, "en"), new String[] { "city_name" }, null, null, null), 0));
	}

	@Test
	public void timezonesAreUpsertedByName() {
		ContentValues values = new ContentValues();
		values.put("timezone_name", "Europe/Kiev");
		values.put("standard_offset_min", 180);
		// Inserting an existing timezone name returns that row's URI, id 2, and replaces its
		// offset instead of adding a row.
		assertEquals(YandexTimezones.getUri(context, 2), cr.insert(YandexTimezones.getContentUri(context), values));
		assertEquals(List.of("180"), column(cr.query(YandexTimezones.getUri(context, 2), new String[] { "standard_offset_min" }, null, null, null), 0));

		values.remove("timezone_name");
		try {
			// timezone_name is the upsert key, so an insert without it must throw
			// IllegalArgumentException.
			cr.insert(YandexTimezones.getContentUri(context), values);
			fail("a timezone without a name was inserted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void typesFollowTheUriAndUnknownUrisOrDeletesAreRefused() {
		Uri cities = YandexCities.getContentUri(context);
		assertEquals(YandexCities.CONTENT_ITEM_TYPE, cr.getType(YandexCities.getUri(context, 1001, "en")));
		assertEquals(YandexCities.CONTENT_TYPE, cr.getType(YandexCities.getFilterUri(context, "m", "en")));
		assertEquals(YandexTimezones.CONTENT_ITEM_TYPE, cr.getType(YandexTimezones.getUri(context, 1)));
		assertEquals(YandexCurrentLocation.CONTENT_TYPE, cr.getType(YandexCurrentLocation.getContentUri(context)));

		Uri unknown = cities.buildUpon().appendPath("nowhere").build();
		// Each call runs on its own and must throw; an update of the whole timezones collection is
		// refused like an unknown URI.
		for (Runnable call : List.<Runnable>of(
				() -> cr.query(unknown, null, null, null, null),
				() -> cr.insert(unknown, new ContentValues()),
				() -> cr.update(YandexTimezones.getContentUri(context), new ContentValues(), null, null))) {
			try {
				call.run();
				fail("an unknown URI was accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			cr.delete(cities, null, null);
			fail("a delete was accepted");
		} catch (UnsupportedOperationException expected) {
		}
		// A city id with no row gives an empty cursor, not an exception.
		assertEquals(0, column(cr.query(YandexCities.getUri(context, 999), null, null, null, null), 0).size());
	}
}
