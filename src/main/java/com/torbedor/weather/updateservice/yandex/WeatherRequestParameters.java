/*
 * Carries the city id and language that the download client turns into a request path and a lang
 * query parameter.
 */
package com.torbedor.weather.updateservice.yandex;

/**
 * A request for the weather of a city, with names in the given language.
 */
public class WeatherRequestParameters {
	/**
	 * Package-private, read directly by the download client in this package.
	 */
	final String lang;
	final int cityId;

	public WeatherRequestParameters(String lang, int cityId) {
		this.lang = lang;
		this.cityId = cityId;
	}

	@Override
	public String toString() {
		return "WeatherRequestParameters[cityId=" + cityId + " lang=" + lang + "]";
	}
}
