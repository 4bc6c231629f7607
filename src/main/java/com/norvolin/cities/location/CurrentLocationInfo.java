/*
 * Immutable snapshot of one current-location row, filled by the constructor and read through
 * getters. Latitude and longitude mean something only when hasLatLon is true.
 */
package com.norvolin.cities.location;

/**
 * The current location as stored by a cities provider: its city, where it was found, how
 * positioning went and when.
 */
public class CurrentLocationInfo {

	/**
	 * 0 when no city is known. The picker treats 0 as "no city" and does not look it up.
	 */
	private final int cityId;
	/**
	 * When false, latitude and longitude hold 0.0 and must not be used as a position.
	 */
	private final boolean hasLatLon;
	private final double latitude;
	private final double longitude;
	private final int positioningStatus;
	private final long lastUpdatedUtc;

	/**
	 * Unknown location: no city, no coordinates, never updated.
	 */
	public CurrentLocationInfo() {
		this(0, false, 0.0, 0.0, 0, 0L);
	}

	public CurrentLocationInfo(int cityId, boolean hasLatLon, double latitude, double longitude, int positioningStatus, long lastUpdatedUtc) {
		this.cityId = cityId;
		this.hasLatLon = hasLatLon;
		this.latitude = latitude;
		this.longitude = longitude;
		this.positioningStatus = positioningStatus;
		this.lastUpdatedUtc = lastUpdatedUtc;
	}

	public int getCityId() {
		return cityId;
	}

	public boolean hasLatLon() {
		return hasLatLon;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * One of the CurrentLocationContract.CurrentLocation.POSITIONING_STATUS_* values, 0 if unknown.
	 */
	public int getPositioningStatus() {
		return positioningStatus;
	}

	/**
	 * Milliseconds since the epoch (UTC), 0 if never updated.
	 */
	public long getLastUpdatedUtc() {
		return lastUpdatedUtc;
	}

	@Override
	public String toString() {
		// Coordinates are printed only when known, for example "cityId=5 no lat/lon
		// positioningStatus=2 ...".
		return "CurrentLocationInfo[cityId=" + cityId + (hasLatLon ? " lat=" + latitude + " lon=" + longitude : " no lat/lon")
				+ " positioningStatus=" + positioningStatus + " lastUpdatedUtc=" + lastUpdatedUtc + "]";
	}
}
