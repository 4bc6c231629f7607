/*
 * Holds one unchanging forecast entry of a city. Values are copied once from a ForecastBuilder in
 * the package-private constructor. Wind speed, humidity, pressure and heat index come as min and
 * max pairs.
 */
package com.torbedor.weather.model;

/**
 * A city's forecast for a local date and time, in the default units (see
 * {@link CurrentConditions}). Built by {@link ForecastBuilder}; a value that was not given is
 * null.
 */
public class Forecast {
	/**
	 * A primitive, so it is 0 when the builder was not given a city id; timestamp defaults to 0
	 * the same way.
	 */
	public final int cityId;
	/** Local date as yyyyMMdd. */
	public final Integer dateLocal;
	/** Local time as HHmm. */
	public final Integer timeLocal;
	public final Integer minTemp;
	public final Integer maxTemp;
	public final Integer icon;
	public final String windDir;
	public final Float minWindSpeed;
	public final Float maxWindSpeed;
	public final Float minHumidity;
	public final Float maxHumidity;
	public final Float minPressure;
	public final Float maxPressure;
	public final Integer minHeatIndex;
	public final Integer maxHeatIndex;
	/** When the forecast was received or read, ms since the epoch. */
	public final long timestamp;

	/**
	 * Reads the builder's fields at this moment, so the builder can be reused without affecting
	 * this entry.
	 */
	Forecast(ForecastBuilder b) {
		cityId = b.cityId;
		dateLocal = b.dateLocal;
		timeLocal = b.timeLocal;
		minTemp = b.minTemp;
		maxTemp = b.maxTemp;
		icon = b.icon;
		windDir = b.windDir;
		minWindSpeed = b.minWindSpeed;
		maxWindSpeed = b.maxWindSpeed;
		minHumidity = b.minHumidity;
		maxHumidity = b.maxHumidity;
		minPressure = b.minPressure;
		maxPressure = b.maxPressure;
		minHeatIndex = b.minHeatIndex;
		maxHeatIndex = b.maxHeatIndex;
		timestamp = b.timestamp;
	}

	@Override
	public String toString() {
		// Prints the temperature range as min..max, for example temp=3..9; a missing bound prints
		// as null.
		return "Forecast[cityId=" + cityId + " " + dateLocal + " " + timeLocal + " temp=" + minTemp + ".." + maxTemp + " icon=" + icon + "]";
	}
}
