/*
 * Performs one blocking HTTP GET per download call. It reads the service URL from a system
 * property, adds lat, lon and an optional lang as query parameters, and parses the plain-text body
 * into NearestCityInfo ids in the order received. Every failure ends in a log line and a null
 * result: no URL, a non-200 status, a network error, or a line that is not an integer. The reader
 * and the connection are released on every path.
 */
package com.norvolin.cities.nearestcity.yandex;

import android.content.Context;
import android.net.Uri;

import com.norvolin.cities.location.CurrentLocationLog;
import com.norvolin.cities.nearestcity.NearestCityInfo;
import com.torbedor.updateservice.DownloadClient;
import com.torbedor.util.IOHelper;
import com.torbedor.util.log.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the nearest-city service for the cities around a location. The service answers
 * {@code GET <url>?lat=..&lon=..&lang=..} with the ids of the cities, one a line, nearest first.
 * The service URL is the system property {@link #URL_PROPERTY}.
 */
public class YandexNearestCityClient implements DownloadClient<YandexGeoLocationQueryParams, List<NearestCityInfo>> {

	public static final String URL_PROPERTY = "com.norvolin.cities.nearestCityUrl";

	private static final int TIMEOUT_MS = 15000;

	private static final Logger logger = CurrentLocationLog.logger;

	public YandexNearestCityClient(Context context) {
	}

	/**
	 * @return the cities, nearest first, as an ArrayList; null if the service can't be reached or
	 *         answers with an error
	 */
	@Override
	public List<NearestCityInfo> download(int requestId, YandexGeoLocationQueryParams params) {
		// Read on each call, so setting the property takes effect without creating a new client.
		String serviceUrl = System.getProperty(URL_PROPERTY);
		if (serviceUrl == null) {
			logger.w("(" + requestId + ") YandexNearestCityClient: no service URL, set " + URL_PROPERTY);
			return null;
		}
		// Example: a service URL u with lat "59.9", lon "30.3" and lang "ru" gives
		// u?lat=59.9&lon=30.3&lang=ru. appendQueryParameter encodes the values.
		Uri.Builder uri = Uri.parse(serviceUrl).buildUpon()
				.appendQueryParameter("lat", params.lat).appendQueryParameter("lon", params.lon);
		if (params.lang != null) {
			uri.appendQueryParameter("lang", params.lang);
		}
		logger.d("(" + requestId + ") YandexNearestCityClient: GET " + uri);

		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			// Both timeouts bound the blocking wait, so a stalled server makes the call fail after
			// 15 s in that phase instead of hanging.
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Sends the request and waits for the status line. Any status other than 200 returns
			// null without reading the body.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.w("(" + requestId + ") YandexNearestCityClient: HTTP " + status);
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			ArrayList<NearestCityInfo> cities = new ArrayList<NearestCityInfo>();
			// Surrounding whitespace is trimmed and blank lines are skipped. A single non-integer
			// line throws NumberFormatException, which the catch turns into a null result for the
			// whole list.
			for (String line; (line = reader.readLine()) != null; ) {
				line = line.trim();
				if (line.length() > 0) {
					cities.add(new NearestCityInfo(Integer.parseInt(line)));
				}
			}
			logger.d("(" + requestId + ") YandexNearestCityClient: " + cities);
			return cities;
		} catch (Exception e) {
			logger.w("(" + requestId + ") YandexNearestCityClient: request failed: " + e, e);
			return null;
		} finally {
			// Runs on every return path, including the early return on a bad HTTP status.
			IOHelper.closeSilent(reader);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
