/*
 * Builds the Weather implementation that resources select. The no-argument overload follows the
 * weatherConfig integer resource to a style. The middle overload reads that style's dataSource
 * attribute and maps it to a CitiesFactory.DataSource by ordinal. The last overload switches on
 * that value to construct SPBWeather or YandexWeather. A data source with no case makes the middle
 * overload throw.
 */
package com.torbedor.weather;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.core.R;
import com.norvolin.cities.CitiesFactory;

public final class WeatherFactory {
	private static Logger logger = Loggers.getLogger("Weather");

	public static Weather createWeather(final Context context) {
		final Resources res = context.getResources();
		final TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference is followed and resourceId names the style it points
		// to.
		res.getValue(R.integer.weatherConfig, value, true);
		final int weatherConfigStyle = value.resourceId;
		return createWeather(context, weatherConfigStyle);
	}

	public static Weather createWeather(final Context context, final int weatherConfigStyle) {
		final Resources res = context.getResources();
		logger.d("WeatherFactory.createWeather: loading weather configuration from " + res.getResourceName(weatherConfigStyle));
		final TypedArray typedArray = context.obtainStyledAttributes(
				weatherConfigStyle, R.styleable.WeatherConfig);
		CitiesFactory.DataSource dataSource;
		try {
			final int dataSourceId = typedArray.getInteger(R.styleable.WeatherConfig_dataSource, 0);
			// The attribute value is used as an enum ordinal, with 0 when it is absent; a value
			// outside values() throws ArrayIndexOutOfBoundsException.
			dataSource = CitiesFactory.DataSource.values()[dataSourceId];
			logger.d("WeatherFactory.createWeather: using weather data source: " + dataSource);
		} finally {
			// Recycled in finally, so the array is released even when the ordinal lookup throws.
			typedArray.recycle();
		}
		final Weather weather = createWeather(context, dataSource);
		if (weather != null) {
			return weather;
		}
		throw new RuntimeException("Weather data source not configured. Check resource: " + res.getResourceName(R.integer.weatherConfig));
	}

	public static Weather createWeather(final Context context, final CitiesFactory.DataSource dataSource) {
		Weather weather = null;
		// Any constant without a case leaves weather null.
		switch (dataSource) {
		case SPB:
			weather = new SPBWeather(context);
			break;
		case YANDEX:
			weather = new YandexWeather(context);
			break;
		}
		return weather;
	}

	private WeatherFactory() { }
}
