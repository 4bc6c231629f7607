/*
 * Fetches one city's weather document over HTTP and turns it into a WeatherResponse. download
 * builds the request URL from a system property and the request parameters, checks the HTTP status
 * and passes the body to parse. parse walks the XML with a pull parser and fills the response from
 * each start tag, through the model builders and the rule helper. Every failure along the way,
 * including a missing or unparsable numeric attribute, is logged and becomes a null response.
 */
package com.torbedor.weather.updateservice.yandex;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.norvolin.cities.model.TimezoneInfo;
import com.torbedor.updateservice.DownloadClient;
import com.torbedor.util.IOHelper;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.model.CurrentConditionsBuilder;
import com.torbedor.weather.model.ForecastArray;
import com.torbedor.weather.model.ForecastBuilder;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a city's weather from the weather service: {@code GET <url>/<city id>?lang=<lang>}
 * answers with
 * <pre>
 * &lt;weather&gt;
 *   &lt;city lang name country country_code part region_id lat lon offset/&gt;   offset in seconds
 *   &lt;timezone name [standard_name standard_offset dst_name dst_bias]&gt;   offsets in minutes; without them only the name is known
 *     [&lt;standard|dst month week weekday hour minutes/&gt; or &lt;standard|dst day_of_year feb29_never_counted hour minutes/&gt;]
 *   &lt;/timezone&gt;
 *   &lt;current station lang date time temp sky_icon pressure humidity wind_dir wind_speed dew_point/&gt;   date and time UTC
 *   &lt;forecast&gt;&lt;day date time temp_min temp_max icon wind_dir wind_min wind_max humidity_min humidity_max
 *     press_min press_max heat_min heat_max/&gt;...&lt;/forecast&gt;   date and time local
 * &lt;/weather&gt;
 * </pre>
 * Dates are yyyyMMdd, times HHmm. The service URL is the system property {@link #URL_PROPERTY}.
 */
public class YandexWeatherForIpadDownloadClient implements DownloadClient<WeatherRequestParameters, WeatherResponse> {

	/**
	 * Read on every download, so a change to the property takes effect on the next request without
	 * a new client.
	 */
	public static final String URL_PROPERTY = "com.torbedor.weather.serviceUrl";

	/**
	 * Used for both the connect and the read timeout, so neither connecting nor a single read
	 * waits longer than 15 s.
	 */
	private static final int TIMEOUT_MS = 15000;

	private static final Logger logger = Loggers.getLogger("Weather");

	/**
	 * The context is accepted to fit createDownloadClient but not kept.
	 */
	public YandexWeatherForIpadDownloadClient(Context context) {
	}

	/**
	 * @return the response; null if the service can't be reached, answers with an error (such as
	 *         an unknown city) or with a document that can't be read
	 */
	@Override
	public WeatherResponse download(int requestId, WeatherRequestParameters params) {
		// Without the property no request is made, and the update counts as failed.
		final String serviceUrl = System.getProperty(URL_PROPERTY);
		if (serviceUrl == null) {
			logger.w("(" + requestId + ") YandexWeatherForIpadDownloadClient: no service URL, set " + URL_PROPERTY);
			return null;
		}
		// appendPath encodes the id as one segment and appendQueryParameter encodes the language:
		// for city 42 and lang en, the service URL gains /42?lang=en.
		final Uri uri = Uri.parse(serviceUrl).buildUpon().appendPath(Integer.toString(params.cityId))
				.appendQueryParameter("lang", params.lang).build();
		logger.d("(" + requestId + ") YandexWeatherForIpadDownloadClient: GET " + uri);

		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// getResponseCode sends the request and reads the status before any body is read.
			final int status = connection.getResponseCode();
			// Any status other than 200 gives null.
			if (status != HttpURLConnection.HTTP_OK) {
				logger.w("(" + requestId + ") YandexWeatherForIpadDownloadClient: HTTP " + status);
				return null;
			}
			in = connection.getInputStream();
			// The body is parsed while the connection is still open.
			return parse(in, params.cityId);
		} catch (Exception e) {
			logger.w("(" + requestId + ") YandexWeatherForIpadDownloadClient: request failed: " + e, e);
			return null;
		} finally {
			IOHelper.closeSilent(in);
			// disconnect releases the connection on every path, success or failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Walks the document once and reacts only to start tags, so element order matters only in two
	 * places: standard and dst are read only after a timezone tag, and day entries only after a
	 * forecast tag. Elements that never appear leave their response field null. A document with
	 * none of them still gives a non-null response with every field null.
	 */
	private static WeatherResponse parse(InputStream in, int cityId) throws Exception {
		final XmlPullParser parser = Xml.newPullParser();
		// The body is decoded as UTF-8.
		parser.setInput(in, "UTF-8");
		final WeatherResponse response = new WeatherResponse();
		// One time stamp for the whole document, so every entry of a response carries the same
		// receive time.
		final long now = System.currentTimeMillis();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			final String tag = parser.getName();
			if ("city".equals(tag)) {
				// The city id comes from the request, not the document; only the language is taken
				// from the tag.
				final CityInfo city = new CityInfo(attr(parser, "lang"), cityId);
				city.city = attr(parser, "name");
				city.country = attr(parser, "country");
				city.countryCode = attr(parser, "country_code");
				city.part = attr(parser, "part");
				city.regionId = intAttr(parser, "region_id");
				city.latitude = attr(parser, "lat");
				city.longitude = attr(parser, "lon");
				// offset is in seconds, unlike the minute offsets of the timezone tag.
				city.timeZoneOffsetSec = intAttr(parser, "offset");
				response.cityInfo = city;
			} else if ("timezone".equals(tag)) {
				final TimezoneInfo tz = new TimezoneInfo();
				tz.timezoneName = attr(parser, "name");
				// Rules count as present only when standard_offset is there; dst_bias must then
				// parse too, or the whole response fails.
				tz.hasTimezoneRules = attr(parser, "standard_offset") != null;
				if (tz.hasTimezoneRules) {
					tz.standardName = attr(parser, "standard_name");
					tz.standardOffsetMin = intAttr(parser, "standard_offset");
					tz.dstName = attr(parser, "dst_name");
					tz.dstBiasMin = intAttr(parser, "dst_bias");
				}
				response.timezoneInfo = tz;
			} else if ("standard".equals(tag) && response.timezoneInfo != null) {
				response.timezoneInfo.standardRule = rule(parser);
			} else if ("dst".equals(tag) && response.timezoneInfo != null) {
				response.timezoneInfo.dstRule = rule(parser);
			} else if ("current".equals(tag)) {
				// Every numeric attribute here is required: intAttr or floatAttr throws on a
				// missing one, and download then returns null rather than partial conditions.
				response.currentConditions = new CurrentConditionsBuilder()
						.withCityId(cityId)
						.withStationName(attr(parser, "lang"), attr(parser, "station"))
						.withDateUTC(intAttr(parser, "date"))
						.withTimeUTC(intAttr(parser, "time"))
						.withTempDefaultUnits(intAttr(parser, "temp"))
						.withSkyIcon(intAttr(parser, "sky_icon"))
						.withPressureDefaultUnits(floatAttr(parser, "pressure"))
						.withRelativeHumidityDefaultUnits(floatAttr(parser, "humidity"))
						.withWindDirDefaultUnits(attr(parser, "wind_dir"))
						.withWindSpeedDefaultUnits(floatAttr(parser, "wind_speed"))
						.withDewPointDefaultUnits(intAttr(parser, "dew_point"))
						.withTimestamp(now)
						.build();
			} else if ("forecast".equals(tag)) {
				// A second forecast tag starts a new array, dropping the entries gathered before
				// it.
				response.forecastArray = new ForecastArray(cityId);
			} else if ("day".equals(tag) && response.forecastArray != null) {
				response.forecastArray.add(new ForecastBuilder()
						.withCityId(cityId)
						.withDateLocal(intAttr(parser, "date"))
						.withTimeLocal(intAttr(parser, "time"))
						.withMinTempDefaultUnits(intAttr(parser, "temp_min"))
						.withMaxTempDefaultUnits(intAttr(parser, "temp_max"))
						.withIcon(intAttr(parser, "icon"))
						.withWindDirDefaultUnits(attr(parser, "wind_dir"))
						.withWindSpeedDefaultUnits(floatAttr(parser, "wind_min"), floatAttr(parser, "wind_max"))
						.withRelativeHumidityDefaultUnits(floatAttr(parser, "humidity_min"), floatAttr(parser, "humidity_max"))
						.withPressureDefaultUnits(floatAttr(parser, "press_min"), floatAttr(parser, "press_max"))
						.withHeatIndexDefaultUnits(intAttr(parser, "heat_min"), intAttr(parser, "heat_max"))
						.withTimestamp(now)
						.build());
			}
		}
		return response;
	}

	/**
	 * Builds a transition rule from the current tag. The presence of day_of_year selects a
	 * day-of-year rule; otherwise the month, week and weekday form is read. Both forms share hour
	 * and minutes.
	 */
	private static TimezoneInfo.Rule rule(XmlPullParser parser) {
		final TimezoneInfo.Rule rule;
		if (attr(parser, "day_of_year") != null) {
			final TimezoneInfo.DayOfYearRule dayOfYearRule = new TimezoneInfo.DayOfYearRule();
			dayOfYearRule.dayOfYear = intAttr(parser, "day_of_year");
			// parseBoolean gives false for a missing attribute or for any text other than true,
			// ignoring case.
			dayOfYearRule.feb29isNeverCounted = Boolean.parseBoolean(attr(parser, "feb29_never_counted"));
			rule = dayOfYearRule;
		} else {
			final TimezoneInfo.MonthWeekDayRule monthWeekDayRule = new TimezoneInfo.MonthWeekDayRule();
			monthWeekDayRule.month = intAttr(parser, "month");
			monthWeekDayRule.week = intAttr(parser, "week");
			monthWeekDayRule.weekDay = intAttr(parser, "weekday");
			rule = monthWeekDayRule;
		}
		// Set after the branch because both rule kinds carry these fields.
		rule.hour = intAttr(parser, "hour");
		rule.minutes = intAttr(parser, "minutes");
		return rule;
	}

	private static String attr(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	private static int intAttr(XmlPullParser parser, String name) {
		// Integer.parseInt throws NumberFormatException on a missing attribute (null) or on
		// non-integer text such as 3.5.
		return Integer.parseInt(attr(parser, name));
	}

	private static float floatAttr(XmlPullParser parser, String name) {
		// Float.parseFloat throws NullPointerException on a missing attribute and
		// NumberFormatException on text that is not a number.
		return Float.parseFloat(attr(parser, name));
	}
}
