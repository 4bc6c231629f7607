/*
 * Groups a city's Forecast entries in an ArrayList tagged with that city's id.
 */
package com.torbedor.weather.model;

import java.util.ArrayList;

/**
 * The forecast entries of one city, in time order.
 */
public class ForecastArray extends ArrayList<Forecast> {
	/**
	 * Fixed at construction; the list does not check that added entries carry the same id.
	 */
	public final int cityId;

	public ForecastArray(int cityId) {
		this.cityId = cityId;
	}
}
