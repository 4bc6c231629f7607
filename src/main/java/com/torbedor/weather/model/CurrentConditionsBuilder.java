/*
 * Gathers the values of a CurrentConditions through chained setters that each return this builder.
 * build() then hands the builder to the CurrentConditions constructor, which reads these
 * package-private fields directly. The primitive arguments are boxed into the Integer and Float
 * fields, so only fields whose setter ran hold a value.
 */
package com.torbedor.weather.model;

/**
 * Collects the values of a {@link CurrentConditions}; values not given stay null.
 */
public class CurrentConditionsBuilder {
	/**
	 * Package-private so the CurrentConditions constructor can read them; cityId and timestamp are
	 * primitives and default to 0.
	 */
	int cityId;
	String stationLang;
	String stationName;
	Integer dateUTC;
	Integer timeUTC;
	Integer skyIcon;
	Integer temp;
	Float pressure;
	Float windSpeed;
	Float relativeHumidity;
	String windDir;
	Integer dewPoint;
	long timestamp;

	public CurrentConditionsBuilder withCityId(int cityId) {
		this.cityId = cityId;
		return this;
	}

	/**
	 * Language and name are set together because the provider keys a stored current row by city
	 * and station language.
	 */
	public CurrentConditionsBuilder withStationName(String lang, String name) {
		stationLang = lang;
		stationName = name;
		return this;
	}

	public CurrentConditionsBuilder withDateUTC(int date) {
		dateUTC = date;
		return this;
	}

	public CurrentConditionsBuilder withTimeUTC(int time) {
		timeUTC = time;
		return this;
	}

	public CurrentConditionsBuilder withSkyIcon(int icon) {
		skyIcon = icon;
		return this;
	}

	public CurrentConditionsBuilder withTempDefaultUnits(int temp) {
		this.temp = temp;
		return this;
	}

	public CurrentConditionsBuilder withPressureDefaultUnits(float pressure) {
		this.pressure = pressure;
		return this;
	}

	public CurrentConditionsBuilder withWindSpeedDefaultUnits(float windSpeed) {
		this.windSpeed = windSpeed;
		return this;
	}

	public CurrentConditionsBuilder withRelativeHumidityDefaultUnits(float humidity) {
		relativeHumidity = humidity;
		return this;
	}

	public CurrentConditionsBuilder withWindDirDefaultUnits(String windDir) {
		this.windDir = windDir;
		return this;
	}

	public CurrentConditionsBuilder withDewPointDefaultUnits(int dewPoint) {
		this.dewPoint = dewPoint;
		return this;
	}

	public CurrentConditionsBuilder withTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Each call makes a new object from the current values, so the builder can be changed and
	 * built again.
	 */
	public CurrentConditions build() {
		return new CurrentConditions(this);
	}
}
