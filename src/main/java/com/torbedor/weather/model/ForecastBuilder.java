/*
 * Gathers the values of a Forecast with chained setters that each return this builder. build()
 * passes the builder to the Forecast constructor, which reads these package-private fields. The
 * paired setters fill the min and max of one quantity in a single call, so through them a bound is
 * set only together with its partner.
 */
package com.torbedor.weather.model;

/**
 * Collects the values of a {@link Forecast}; values not given stay null.
 */
public class ForecastBuilder {
	/**
	 * Boxed fields stay null until their setter runs; cityId and timestamp are primitives and stay
	 * 0.
	 */
	int cityId;
	Integer dateLocal;
	Integer timeLocal;
	Integer minTemp;
	Integer maxTemp;
	Integer icon;
	String windDir;
	Float minWindSpeed;
	Float maxWindSpeed;
	Float minHumidity;
	Float maxHumidity;
	Float minPressure;
	Float maxPressure;
	Integer minHeatIndex;
	Integer maxHeatIndex;
	long timestamp;

	public ForecastBuilder withCityId(int cityId) {
		this.cityId = cityId;
		return this;
	}

	public ForecastBuilder withDateLocal(int date) {
		dateLocal = date;
		return this;
	}

	public ForecastBuilder withTimeLocal(int time) {
		timeLocal = time;
		return this;
	}

	public ForecastBuilder withMinTempDefaultUnits(int temp) {
		minTemp = temp;
		return this;
	}

	public ForecastBuilder withMaxTempDefaultUnits(int temp) {
		maxTemp = temp;
		return this;
	}

	public ForecastBuilder withIcon(int icon) {
		this.icon = icon;
		return this;
	}

	public ForecastBuilder withWindDirDefaultUnits(String windDir) {
		this.windDir = windDir;
		return this;
	}

	/**
	 * Stores both bounds as given; nothing checks that min is not above max.
	 */
	public ForecastBuilder withWindSpeedDefaultUnits(float min, float max) {
		minWindSpeed = min;
		maxWindSpeed = max;
		return this;
	}

	public ForecastBuilder withRelativeHumidityDefaultUnits(float min, float max) {
		minHumidity = min;
		maxHumidity = max;
		return this;
	}

	public ForecastBuilder withPressureDefaultUnits(float min, float max) {
		minPressure = min;
		maxPressure = max;
		return this;
	}

	public ForecastBuilder withHeatIndexDefaultUnits(int min, int max) {
		minHeatIndex = min;
		maxHeatIndex = max;
		return this;
	}

	public ForecastBuilder withTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * Makes a fresh Forecast on each call, so later setter calls don't alter entries already
	 * built.
	 */
	public Forecast build() {
		return new Forecast(this);
	}
}
