/*
 * Holds one unchanging snapshot of a city's observed weather. Every field is copied once from a
 * CurrentConditionsBuilder in the package-private constructor, so instances come only from the
 * builder's build() and never change afterwards.
 */
package com.torbedor.weather.model;

/**
 * Weather observed at a city's station, in the default units: temperatures in degrees Celsius,
 * pressure in hPa, wind speed in m/s, relative humidity in percent. Built by
 * {@link CurrentConditionsBuilder}; a value that was not given is null.
 */
public class CurrentConditions {
	/**
	 * A primitive, so it reads 0 when the builder was never given a city id; timestamp below
	 * defaults to 0 the same way.
	 */
	public final int cityId;
	/** Language of the station name. */
	public final String stationLang;
	public final String stationName;
	/** Date of the observation, UTC, as yyyyMMdd. */
	public final Integer dateUTC;
	/** Time of the observation, UTC, as HHmm. */
	public final Integer timeUTC;
	public final Integer skyIcon;
	public final Integer temp;
	public final Float pressure;
	public final Float windSpeed;
	public final Float relativeHumidity;
	public final String windDir;
	public final Integer dewPoint;
	/** When the conditions were received or read, ms since the epoch. */
	public final long timestamp;

	/**
	 * Copies the builder's fields as they stand, so later changes to the builder don't reach this
	 * object.
	 */
	CurrentConditions(CurrentConditionsBuilder b) {
		cityId = b.cityId;
		stationLang = b.stationLang;
		stationName = b.stationName;
		dateUTC = b.dateUTC;
		timeUTC = b.timeUTC;
		skyIcon = b.skyIcon;
		temp = b.temp;
		pressure = b.pressure;
		windSpeed = b.windSpeed;
		relativeHumidity = b.relativeHumidity;
		windDir = b.windDir;
		dewPoint = b.dewPoint;
		timestamp = b.timestamp;
	}

	@Override
	public String toString() {
		// Shows only the identifying fields, the temperature and the icon; a missing value prints
		// as null.
		return "CurrentConditions[cityId=" + cityId + " station=" + stationName + " (" + stationLang + ") "
				+ dateUTC + " " + timeUTC + " temp=" + temp + " icon=" + skyIcon + "]";
	}
}
