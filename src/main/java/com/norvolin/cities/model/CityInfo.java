/*
 * Plain holder for one city row. Id and name are fixed at construction, and the reader fills in
 * coordinates, timezone id and UTC offset afterwards.
 */
package com.norvolin.cities.model;

/**
 * A city as read from a cities provider.
 */
public class CityInfo {

	public final int cityId;
	public final String cityName;

	public double latitude;
	public double longitude;
	/**
	 * Key for Cities.queryTimezone.
	 */
	public int timezoneId;
	public int utcOffsetMin;

	public CityInfo(int cityId, String cityName) {
		this.cityId = cityId;
		this.cityName = cityName;
	}

	@Override
	public String toString() {
		return "CityInfo[cityId=" + cityId + " cityName=" + cityName + " lat=" + latitude + " lon=" + longitude
				+ " timezoneId=" + timezoneId + " utcOffsetMin=" + utcOffsetMin + "]";
	}
}
