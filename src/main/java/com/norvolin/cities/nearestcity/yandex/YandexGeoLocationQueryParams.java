/*
 * Immutable request values. Coordinates stay as strings so they go into the query exactly as
 * given.
 */
package com.norvolin.cities.nearestcity.yandex;

/**
 * A nearest-city request: the location, as given in the provider's URI, and the language of the
 * names (may be null).
 */
public class YandexGeoLocationQueryParams {

	public final String lon;
	public final String lat;
	/**
	 * When null, the client leaves the lang parameter out of the request.
	 */
	public final String lang;

	public YandexGeoLocationQueryParams(String lon, String lat, String lang) {
		this.lon = lon;
		this.lat = lat;
		this.lang = lang;
	}

	@Override
	public String toString() {
		return "YandexGeoLocationQueryParams[lon=" + lon + " lat=" + lat + " lang=" + lang + "]";
	}
}
