/*
 * Bundles what one weather document yielded; the parser fills these package-private fields as it
 * meets each element.
 */
package com.torbedor.weather.updateservice.yandex;

import com.norvolin.cities.model.TimezoneInfo;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.model.ForecastArray;

/**
 * The weather service's answer for a city; a part the answer lacks is null.
 */
public class WeatherResponse {
	ForecastArray forecastArray;
	CurrentConditions currentConditions;
	CityInfo cityInfo;
	TimezoneInfo timezoneInfo;
}
