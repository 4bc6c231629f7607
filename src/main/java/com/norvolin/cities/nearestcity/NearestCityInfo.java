/*
 * Immutable wrapper for one city id from the nearest-city service; the client lists these nearest
 * first.
 */
package com.norvolin.cities.nearestcity;

/**
 * A city found near a location by a nearest-city service.
 */
public class NearestCityInfo {

	private final int cityId;

	public NearestCityInfo(int cityId) {
		this.cityId = cityId;
	}

	public int getCityId() {
		return cityId;
	}

	@Override
	public String toString() {
		return "NearestCityInfo[cityId=" + cityId + "]";
	}
}
