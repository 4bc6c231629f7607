/*
 * Checks WeatherDataCache against the cities and weather content providers. The cache follows the
 * current location set through the cities API, loads the conditions stored for that city, and
 * starts the update service for it. After stop it ignores new rows and moves alike. Both helpers
 * drain the main looper after writing, so the cache's observers have run before anything is
 * checked.
 */
package com.torbedor.shell.weather.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.service.CurrentLocationClient;
import com.torbedor.weather.provider.WeatherContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataCacheTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void moveTo(int cityId) {
		ContentValues values = new ContentValues();
		values.put("city_id", cityId);
		CitiesFactory.createCities(app).updateCurrentLocation(values, null, null);
		ShadowLooper.idleMainLooper();
	}

	/** Stores conditions and logs the update, as the weather update service does. */
	private void storeWeather(int cityId, int temp) {
		ContentValues values = new ContentValues();
		values.put("city_id", cityId);
		values.put("station_lang", "en");
		values.put("temp", temp);
		app.getContentResolver().insert(WeatherContract.CurrentConditions.getContentUri(app), values);
		values.clear();
		values.put("city_id", cityId);
		values.put("status", 1);
		values.put("timestamp", System.currentTimeMillis());
		values.put("type", WeatherContract.UpdateStatus.UPDATE_TYPE_CURRENT_CONDITIONS);
		app.getContentResolver().insert(WeatherContract.UpdateStatus.getContentUri(app), values);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void followsTheCurrentLocationAndTheStoredWeatherUntilStopped() {
		CurrentLocationClient client = new CurrentLocationClient(app);
		// as ShellApplication.getWeatherDataCache builds it
		com.torbedor.weather.core.WeatherDataCache cache = new WeatherDataCache(app, client);
		// A new cache has no current city, which reads as 0.
		assertEquals(0, cache.getCurrentCityId());

		// The weather is stored before the move, so the cache must read existing rows when the
		// city changes.
		storeWeather(1002, -2);
		moveTo(1002);
		assertEquals(1002, cache.getCurrentCityId());
		assertEquals(-2, (int) cache.get(1002).currentConditions.temp);
		// Moving to the city also starts the update service for that one id, with force_update
		// false.
		Intent update = shadowOf(app).getNextStartedService();
		assertArrayEquals(new int[] { 1002 }, update.getIntArrayExtra("update_ids"));
		assertFalse(update.getBooleanExtra("force_update", true));

		// A newer row for the same city replaces the cached temperature. The update log row sets
		// the conditions status to 1.
		storeWeather(1002, 3);
		assertEquals(3, (int) cache.get(1002).currentConditions.temp);
		assertEquals(1, cache.get(1002).updateStatus.currentConditionsStatus);

		// After stop, neither the new temperature 7 nor the move to 1003 reaches the cache, and no
		// update service starts.
		cache.stop();
		storeWeather(1002, 7);
		moveTo(1003);
		assertEquals(3, (int) cache.get(1002).currentConditions.temp);
		assertEquals(1002, cache.getCurrentCityId());
		assertNull(shadowOf(app).getNextStartedService());
		// The location client was made by the test and is disposed by it.
		client.dispose();
	}
}
