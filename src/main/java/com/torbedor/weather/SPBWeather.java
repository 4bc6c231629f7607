/*
 * Implements Weather on top of SPBCities: scheduling and updating only log a warning, cancelling
 * does nothing, and current conditions come straight from the weather provider.
 */
package com.torbedor.weather;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.provider.WeatherContract;
import com.norvolin.cities.SPBCities;

import java.util.List;

/**
 * {@link Weather} of the SPB data source. There is no SPB weather update service, so updates are
 * not done; stored conditions are read from the weather provider.
 */
public class SPBWeather extends SPBCities implements Weather {
	/**
	 * Same tag as WeatherDataCache, so the weather messages of both classes appear together.
	 */
	private final static Logger logger = Loggers.getLogger("Weather");

	/**
	 * Package-private, so instances are made only inside this package.
	 */
	SPBWeather(final Context context) {
		super(context);
	}

	/**
	 * Nothing to do. Overrides SPBCities.init(), which throws: ShellApplication runs init() on a
	 * thread of its own, which the exception would kill.
	 */
	@Override
	public void init() {
	}

	@Override
	public void scheduleWeatherUpdates(final long intervalMs, final List<Integer> cityIds) {
		logger.w("SPBWeather: no weather update service, updates not scheduled");
	}

	@Override
	public void cancelWeatherUpdates() {
	}

	@Override
	public void updateWeather(final List<Integer> cityIds, final boolean forceUpdate) {
		logger.w("SPBWeather: no weather update service, cities not updated: " + cityIds);
	}

	/**
	 * The newest row of the city, whatever its language.
	 */
	@Override
	public CurrentConditions queryCurrentConditions(final int cityId) {
		// Sorted with YandexWeather's newest-first order, so only the first row is read; a null
		// cursor or no rows gives null.
		Cursor cursor = contentResolver.query(WeatherContract.CurrentConditions.getUri(context, cityId),
				WeatherContract.CurrentConditions.DEFAULT_PROJECTION, null, null, YandexWeather.ORDER_CURRENT_LATEST_FIRST);
		try {
			return cursor != null && cursor.moveToFirst() ? WeatherContract.CurrentConditions.fromDefaultCursor(cursor) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
