/*
 * Contract for a weather source on top of Cities: start it, schedule or cancel periodic updates,
 * update cities now, and read a city's stored current conditions.
 */
package com.torbedor.weather;

import com.norvolin.cities.Cities;
import com.torbedor.weather.model.CurrentConditions;

import java.util.List;

/**
 * Weather of the cities: updates run by the weather update service, read back through the
 * weather provider. Created by {@link WeatherFactory} for the configured data source.
 */
public interface Weather extends Cities {

	/**
	 * Prepares the source; SPBWeather implements it as a no-op.
	 */
	void init();

	/**
	 * Updates the weather of the given cities about every intervalMs, until cancelled.
	 */
	void scheduleWeatherUpdates(long intervalMs, List<Integer> cityIds);

	/**
	 * Stops the updates started by scheduleWeatherUpdates.
	 */
	void cancelWeatherUpdates();

	/**
	 * Updates the weather of the given cities now; forceUpdate also updates cities whose weather
	 * is fresh.
	 */
	void updateWeather(List<Integer> cityIds, boolean forceUpdate);

	/**
	 * The stored current conditions of the city, or null if there are none.
	 */
	CurrentConditions queryCurrentConditions(int cityId);
}
