/*
 * Runs the update service end to end. WeatherFactory asks for an update, Robolectric records the
 * start request, and runUpdate runs it against a local WeatherServer. The download client finds
 * the server through a system property. The test then reads back what the service stored: the
 * city's UTC offset and timezone rule, current conditions, forecast rows and the per-city update
 * status. A second test covers skipping cities with a recent successful update and the failure
 * recorded when the server cannot be reached.
 */
package com.torbedor.weather.updateservice.yandex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.norvolin.cities.Cities;
import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.model.CityInfo;
import com.norvolin.cities.model.TimezoneInfo;
import com.torbedor.weather.WeatherFactory;
import com.torbedor.weather.model.Forecast;
import com.torbedor.weather.model.UpdateStatus;
import com.torbedor.weather.provider.WeatherContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.WeatherServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YandexWeatherUpdateServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the update service on the request and waits until it stops itself. */
	public static void runUpdate(Intent request) throws InterruptedException {
		// The service is started with command id 1 and is expected to call stopSelf with that id
		// when it is done; the loop below polls for that.
		ServiceController<YandexWeatherUpdateService> service = Robolectric.buildService(YandexWeatherUpdateService.class, request).create().startCommand(0, 1);
		// Waits at most 20 s; after a timeout the service is still destroyed, and the assertions
		// that follow report the failure.
		long deadline = System.currentTimeMillis() + 20000;
		while (shadowOf(service.get()).getStopSelfId() != 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		service.destroy();
	}

	/**
	 * Queries every status row and lets fromDefaultCursor pick the city; try-with-resources closes
	 * the cursor even when parsing throws.
	 */
	public static UpdateStatus status(Application app, int cityId) {
		try (Cursor cursor = app.getContentResolver().query(WeatherContract.UpdateStatus.getContentUri(app), WeatherContract.UpdateStatus.DEFAULT_PROJECTION, null, null, null)) {
			return WeatherContract.UpdateStatus.fromDefaultCursor(cityId, cursor);
		}
	}

	@Test
	public void updateWritesCityTimezoneConditionsForecastAndStatus() throws Exception {
		WeatherServer server = new WeatherServer();
		// The property must be set before the service runs, and it is cleared in finally along
		// with stopping the server, so later tests never reach this server.
		System.setProperty(YandexWeatherForIpadDownloadClient.URL_PROPERTY, server.getUrl());
		try {
			// updateWeather only starts the service; the recorded start intent is taken back and
			// run by hand. Id 0 is expected to be dropped from the extras.
			WeatherFactory.createWeather(app).updateWeather(List.of(1003, 0, 4242), true);
			Intent request = shadowOf(app).getNextStartedService();
			assertArrayEquals(new int[] { 1003, 4242 }, request.getIntArrayExtra("update_ids"));
			runUpdate(request);
		} finally {
			System.clearProperty(YandexWeatherForIpadDownloadClient.URL_PROPERTY);
			server.stop();
		}

		Cities cities = CitiesFactory.createCities(app);
		CityInfo city = cities.queryCity(1003);
		// The 120-minute offset and the timezone with its month-3 rule were written by the update,
		// since the test stores no city data itself.
		assertEquals(120, city.utcOffsetMin);
		TimezoneInfo tz = cities.queryTimezone(city.timezoneId);
		assertEquals("Europe/Kiev", tz.timezoneName);
		assertEquals(3, ((TimezoneInfo.MonthWeekDayRule) tz.dstRule).month);

		assertEquals("Zhuliany", WeatherFactory.createWeather(app).queryCurrentConditions(1003).stationName);
		List<Forecast> forecast = new ArrayList<Forecast>();
		try (Cursor cursor = app.getContentResolver().query(WeatherContract.Forecast.getCityUri(app, 1003), WeatherContract.Forecast.DEFAULT_PROJECTION, null, null, "date")) {
			while (cursor.moveToNext()) {
				forecast.add(WeatherContract.Forecast.fromDefaultCursor(cursor));
			}
		}
		assertEquals(3, forecast.size());
		assertEquals(-2, (int) forecast.get(0).minTemp);
		// Querying one city on one date gives exactly one row, so the service keeps a single
		// forecast row per city and day.
		try (Cursor cursor = app.getContentResolver().query(WeatherContract.Forecast.getCityDateUri(app, 1003, forecast.get(1).dateLocal), WeatherContract.Forecast.DEFAULT_PROJECTION, null, null, null)) {
			assertEquals(1, cursor.getCount());
		}

		// status 1 for the city served, 999 for the unknown city, both types
		UpdateStatus ok = status(app, 1003);
		UpdateStatus unknown = status(app, 4242);
		assertEquals(List.of(1, 1, 999, 999), List.of(ok.currentConditionsStatus, ok.forecastStatus, unknown.currentConditionsStatus, unknown.forecastStatus));
		// Only the served city gets a latest successful forecast timestamp; the unknown one keeps
		// 0.
		assertTrue(ok.latestSuccessfulForecastTimestamp > 0);
		assertEquals(0, unknown.latestSuccessfulForecastTimestamp);
	}

	@Test
	public void freshCitiesAreSkippedUnlessForcedAndAnUnreachableServerIsAFailure() throws Exception {
		WeatherServer server = new WeatherServer();
		// The URL is taken and then the server is stopped, so the address refuses connections and
		// the service meets an unreachable server.
		String url = server.getUrl();
		server.stop();
		System.setProperty(YandexWeatherForIpadDownloadClient.URL_PROPERTY, url);
		try {
			// A successful forecast status stored one minute ago makes city 1001 count as fresh.
			ContentValues fresh = new ContentValues();
			fresh.put("city_id", 1001);
			fresh.put("status", 1);
			fresh.put("timestamp", System.currentTimeMillis() - 60000);
			fresh.put("type", WeatherContract.UpdateStatus.UPDATE_TYPE_FORECAST);
			app.getContentResolver().insert(WeatherContract.UpdateStatus.getContentUri(app), fresh);

			Intent request = new Intent(YandexWeatherUpdateService.ACTION_UPDATE).putExtra("update_ids", new int[] { 1001 });
			runUpdate(request);
			// Without force the fresh city is skipped entirely, so no current-conditions timestamp
			// is ever stored.
			assertEquals(0, status(app, 1001).latestCurrentConditionsTimestamp);

			// putExtra changes the same intent and returns it. With force set, the service tries
			// the dead server and both update types record status 999.
			runUpdate(request.putExtra("force_update", true));
			assertEquals(999, status(app, 1001).currentConditionsStatus);
			assertEquals(999, status(app, 1001).forecastStatus);
		} finally {
			System.clearProperty(YandexWeatherForIpadDownloadClient.URL_PROPERTY);
		}
	}
}
