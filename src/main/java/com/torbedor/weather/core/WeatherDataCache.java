/*
 * Keeps an in-memory view of the weather provider per city. get loads a city on first use through
 * load, which reads the forecast, update status and current conditions. A content observer reloads
 * every cached city on any update-status change, and a location listener moves currentCityId and
 * asks Weather to refresh the new city. The constructor registers both; stop unregisters them.
 */
package com.torbedor.weather.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.service.CurrentLocationClient;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.Weather;
import com.torbedor.weather.WeatherFactory;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.model.Forecast;
import com.torbedor.weather.model.UpdateStatus;
import com.torbedor.weather.provider.WeatherContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the stored weather of cities in memory: for each city asked for, its current conditions,
 * forecast and update status, read again whenever the weather provider logs an update. It follows
 * the current location: when its city changes, that city is loaded and its weather updated (unless
 * fresh). Listens on the main thread until {@link #stop()}.
 */
public class WeatherDataCache {

	/**
	 * A city's stored weather; the conditions are null and the forecast empty if none is stored.
	 */
	public static class CityWeather {
		public final CurrentConditions currentConditions;
		public final List<Forecast> forecast;
		public final UpdateStatus updateStatus;

		CityWeather(CurrentConditions currentConditions, List<Forecast> forecast, UpdateStatus updateStatus) {
			this.currentConditions = currentConditions;
			this.forecast = forecast;
			this.updateStatus = updateStatus;
		}
	}

	private static final Logger logger = Loggers.getLogger("Weather");

	private final Context context;
	private final ContentResolver contentResolver;
	private final CurrentLocationClient currentLocationClient;
	private final Weather weather;
	/**
	 * Holds every city asked for or followed and never removes one; concurrent because the
	 * observer runs load on the main thread while get runs it on callers' threads.
	 */
	private final Map<Integer, CityWeather> cities = new ConcurrentHashMap<Integer, CityWeather>();
	/**
	 * Volatile so a write by followCurrentLocation is seen by readers on other threads.
	 */
	private volatile int currentCityId;

	/**
	 * Its handler is on the main looper, so reloads run on the main thread; any change reloads all
	 * cached cities, not only the one that changed.
	 */
	private final ContentObserver updatesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			for (Integer cityId : cities.keySet()) {
				load(cityId);
			}
		}
	};

	private final CurrentLocationClient.Listener locationListener = new CurrentLocationClient.Listener() {
		public void onCurrentLocationChanged(CurrentLocationInfo info) {
			followCurrentLocation(info);
		}
	};

	public WeatherDataCache(Context context, CurrentLocationClient currentLocationClient) {
		// The application context is kept, so the cache does not hold an activity.
		this.context = context.getApplicationContext();
		contentResolver = this.context.getContentResolver();
		this.currentLocationClient = currentLocationClient;
		weather = WeatherFactory.createWeather(this.context);
		// notifyForDescendants is true, so changes to URIs below the update-status URI also
		// trigger a reload.
		contentResolver.registerContentObserver(WeatherContract.UpdateStatus.getContentUri(this.context), true, updatesObserver);
		// The listener is added before the current location is read, so a change between the two
		// is not missed; this makes the constructor itself query the provider for the current
		// city.
		currentLocationClient.addListener(locationListener);
		followCurrentLocation(currentLocationClient.getCurrentLocation());
	}

	/**
	 * The city of the current location, 0 if it is not known.
	 */
	public int getCurrentCityId() {
		return currentCityId;
	}

	/**
	 * The city's stored weather, read from the provider on the first call.
	 */
	public CityWeather get(int cityId) {
		CityWeather cityWeather = cities.get(cityId);
		// Not atomic: two threads missing the same city may both load it, and the later put wins,
		// which only repeats the read.
		return cityWeather != null ? cityWeather : load(cityId);
	}

	public void stop() {
		logger.d("WeatherDataCache.stop");
		currentLocationClient.removeListener(locationListener);
		contentResolver.unregisterContentObserver(updatesObserver);
	}

	private void followCurrentLocation(CurrentLocationInfo info) {
		final int cityId = info.getCityId();
		// Ignores an unknown city and the city already followed, so repeated reports from one city
		// trigger no new updates.
		if (cityId == 0 || cityId == currentCityId) {
			return;
		}
		logger.d("WeatherDataCache: current location city " + cityId);
		currentCityId = cityId;
		load(cityId);
		// forceUpdate false leaves fresh weather alone; with SPBWeather the call only logs.
		weather.updateWeather(Collections.singletonList(cityId), false);
	}

	private CityWeather load(int cityId) {
		final List<Forecast> forecast = new ArrayList<Forecast>();
		Cursor cursor = contentResolver.query(WeatherContract.Forecast.getCityUri(context, cityId),
				WeatherContract.Forecast.DEFAULT_PROJECTION, null, null, "date,time");
		try {
			while (cursor != null && cursor.moveToNext()) {
				forecast.add(WeatherContract.Forecast.fromDefaultCursor(cursor));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		// Default status, used when the query returns no cursor.
		UpdateStatus updateStatus = new UpdateStatus(cityId);
		cursor = contentResolver.query(WeatherContract.UpdateStatus.getContentUri(context), WeatherContract.UpdateStatus.DEFAULT_PROJECTION,
				WeatherContract.UpdateStatus.CITY_ID + "=?", new String[] { Integer.toString(cityId) }, null);
		try {
			if (cursor != null) updateStatus = WeatherContract.UpdateStatus.fromDefaultCursor(cityId, cursor);
		} finally {
			if (cursor != null) cursor.close();
		}
		final CityWeather cityWeather = new CityWeather(weather.queryCurrentConditions(cityId), forecast, updateStatus);
		// A new CityWeather replaces the old one rather than changing it, so a caller still
		// holding the old object keeps a consistent snapshot.
		cities.put(cityId, cityWeather);
		logger.d("WeatherDataCache: loaded city " + cityId + ": " + cityWeather.currentConditions + ", " + forecast.size() + " forecasts");
		return cityWeather;
	}
}
