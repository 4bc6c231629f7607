/*
 * Turns downloaded model objects into ContentValues rows and writes them through a ContentResolver
 * to the weather provider. A city's forecast is swapped as a whole, by a delete and then a bulk
 * insert. Current conditions rely on the provider's replace-on-conflict for city and station
 * language. Neither method returns a result; outcomes show only in the log.
 */
package com.torbedor.weather.updateservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.torbedor.util.log.Logger;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.model.Forecast;
import com.torbedor.weather.model.ForecastArray;
import com.torbedor.weather.provider.WeatherContract;

/**
 * Writes downloaded weather to the weather provider.
 */
public final class WeatherUpdateUtils {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private WeatherUpdateUtils() {
	}

	/**
	 * Replaces the city's forecast rows with the given ones.
	 */
	public static void updateForecast(ForecastArray forecastArray, Context context, ContentResolver resolver, Logger logger, int requestId) {
		// Deletes through the city uri, which the provider turns into city_id=?, so other cities'
		// forecasts stay.
		final int deleted = resolver.delete(WeatherContract.Forecast.getCityUri(context, forecastArray.cityId), null, null);
		// An empty array leaves the city with no forecast rows after the delete.
		final ContentValues[] rows = new ContentValues[forecastArray.size()];
		for (int i = 0; i < rows.length; ++i) {
			final Forecast f = forecastArray.get(i);
			final ContentValues cv = new ContentValues();
			// Takes the city from the array rather than from each entry, so every row lands under
			// the array's city.
			cv.put(WeatherContract.Forecast.CITY_ID, forecastArray.cityId);
			// A null Integer or Float field is put as null and stored as a NULL column.
			cv.put(WeatherContract.Forecast.DATE, f.dateLocal);
			cv.put(WeatherContract.Forecast.TIME, f.timeLocal);
			cv.put(WeatherContract.Forecast.TEMP_MIN, f.minTemp);
			cv.put(WeatherContract.Forecast.TEMP_MAX, f.maxTemp);
			cv.put(WeatherContract.Forecast.ICON, f.icon);
			cv.put(WeatherContract.Forecast.WIND_DIRECTION, f.windDir);
			cv.put(WeatherContract.Forecast.WIND_SPEED_MIN, f.minWindSpeed);
			cv.put(WeatherContract.Forecast.WIND_SPEED_MAX, f.maxWindSpeed);
			cv.put(WeatherContract.Forecast.HUMIDITY_MIN, f.minHumidity);
			cv.put(WeatherContract.Forecast.HUMIDITY_MAX, f.maxHumidity);
			cv.put(WeatherContract.Forecast.PRESSURE_MIN, f.minPressure);
			cv.put(WeatherContract.Forecast.PRESSURE_MAX, f.maxPressure);
			cv.put(WeatherContract.Forecast.HEAT_INDEX_MIN, f.minHeatIndex);
			cv.put(WeatherContract.Forecast.HEAT_INDEX_MAX, f.maxHeatIndex);
			rows[i] = cv;
		}
		// ContentResolver.bulkInsert reaches the provider's inherited bulkInsert, which calls
		// insert once per row. Each row is therefore checked against forecast's base uri and
		// notified on its own.
		final int inserted = resolver.bulkInsert(WeatherContract.Forecast.getContentUri(context), rows);
		// With 7 old and 7 new entries, this logs 7 rows replaced by 7.
		logger.d("(" + requestId + ") updateForecast: city " + forecastArray.cityId + ": " + deleted + " rows replaced by " + inserted);
	}

	/**
	 * Stores the conditions as the city's row for their station language, replacing the earlier
	 * row of that language.
	 */
	public static void updateCurrentConditions(CurrentConditions cc, Context context, ContentResolver resolver, Logger logger, int requestId) {
		// Keys are the contract's column names, which must match the columns of the current table.
		final ContentValues cv = new ContentValues();
		cv.put(WeatherContract.CurrentConditions.CITY_ID, cc.cityId);
		cv.put(WeatherContract.CurrentConditions.STATION, cc.stationName);
		cv.put(WeatherContract.CurrentConditions.STATION_LANG, cc.stationLang);
		// Date and time go in as the observation's UTC values.
		cv.put(WeatherContract.CurrentConditions.DATE, cc.dateUTC);
		cv.put(WeatherContract.CurrentConditions.TIME, cc.timeUTC);
		cv.put(WeatherContract.CurrentConditions.TEMP, cc.temp);
		cv.put(WeatherContract.CurrentConditions.SKY_ICON, cc.skyIcon);
		cv.put(WeatherContract.CurrentConditions.PRESSURE, cc.pressure);
		cv.put(WeatherContract.CurrentConditions.HUMIDITY, cc.relativeHumidity);
		cv.put(WeatherContract.CurrentConditions.WIND_DIRECTION, cc.windDir);
		cv.put(WeatherContract.CurrentConditions.WIND_SPEED, cc.windSpeed);
		cv.put(WeatherContract.CurrentConditions.DEW_POINT, cc.dewPoint);
		// The base uri is the only one insert accepts; an existing row for the same city and
		// station language is replaced rather than duplicated.
		resolver.insert(WeatherContract.CurrentConditions.getContentUri(context), cv);
		logger.d("(" + requestId + ") updateCurrentConditions: " + cc);
	}
}
