/*
 * Holds a city's update outcome for current conditions and for forecasts side by side, as public
 * mutable fields that start at 0. WeatherUpdateService.isFresh reads it to decide whether a city
 * needs downloading.
 */
package com.torbedor.weather.model;

/**
 * How the latest weather updates of a city went, per update type (see
 * WeatherContract.UpdateStatus): the status of the newest update (1 is success, 0 none yet) and
 * the times, ms since the epoch, of the newest and of the newest successful one.
 */
public class UpdateStatus {
	/**
	 * The only field fixed at construction.
	 */
	public final int cityId;
	public int currentConditionsStatus;
	public long latestCurrentConditionsTimestamp;
	public long latestSuccessfulCurrentConditionsTimestamp;
	public int forecastStatus;
	public long latestForecastTimestamp;
	public long latestSuccessfulForecastTimestamp;

	public UpdateStatus(int cityId) {
		this.cityId = cityId;
	}
}
