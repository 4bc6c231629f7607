/*
 * Weather update service that plugs hooks into WeatherUpdateService: request parameters carrying a
 * language, a download client, handling of received data, and start and finish callbacks for each
 * city ID. Each response may carry city info with a timezone, a forecast and current conditions,
 * and each part present is written through the content resolver. When an ID finishes, one status
 * is recorded for both update types. When an ID starts, a webcam download service in the same
 * package is also started for that city.
 */
package com.torbedor.weather.updateservice.yandex;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.updateservice.DownloadClient;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.model.ForecastArray;
import com.torbedor.weather.provider.WeatherContract.UpdateStatus;
import com.torbedor.weather.updateservice.WeatherUpdateService;
import com.torbedor.weather.updateservice.WeatherUpdateUtils;
import com.norvolin.cities.model.TimezoneInfo;
import com.norvolin.cities.provider.YandexCitiesContract;

public class YandexWeatherUpdateService extends WeatherUpdateService<WeatherRequestParameters, WeatherResponse> {
    public static final String ACTION_UPDATE = "com.torbedor.weather.updateservice.action.UpdateWeather";
    
    public final static String EXTRA_LANG = "lang";
    
    private String serviceLang;

	/**
	 * The language is read again on every start command and kept in a field, so parameters created
	 * after a later start use the newer language. A null intent keeps the previous language, and
	 * "en" is used when none was ever given.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null)
	        serviceLang = intent.getStringExtra(EXTRA_LANG);
	    if (serviceLang == null)
	        serviceLang = "en";
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected int getUpdateType() {
		return UpdateStatus.UPDATE_TYPE_FORECAST;
	}

	@Override
	protected WeatherRequestParameters createDownloadParameters(int id) {
		return new WeatherRequestParameters(serviceLang, id);
	}
	
	@Override
	protected boolean onDataReceived(int requestId, WeatherResponse weatherResponse) {
		final ForecastArray forecastArray = weatherResponse.forecastArray;
		final CurrentConditions currentConditions = weatherResponse.currentConditions;
		final CityInfo cityInfo = weatherResponse.cityInfo;
		final TimezoneInfo tzInfo = weatherResponse.timezoneInfo;
		if (cityInfo != null)
		    updateCityInfo(cityInfo, tzInfo, requestId);
		if (forecastArray != null)
			WeatherUpdateUtils.updateForecast(forecastArray, getBaseContext(), getContentResolver(), logger, requestId);
		if (currentConditions != null)
			WeatherUpdateUtils.updateCurrentConditions(currentConditions, getBaseContext(), getContentResolver(), logger, requestId);
		return true;
	}

	@Override
	protected DownloadClient<WeatherRequestParameters, WeatherResponse> createDownloadClient(Context context) {
		return new YandexWeatherForIpadDownloadClient(context.getApplicationContext());
	}

	/**
	 * Resolves a timezone row ID in one of three ways: none when no timezone info came, a lookup
	 * by name when only the name came, or inserting the full rules and taking the new row's ID
	 * from the returned URI. An ID of 0 means unresolved, and then timezone_id is not written.
	 */
	private void updateCityInfo(CityInfo cityInfo, TimezoneInfo tzInfo, int requestId) {
        logd(requestId, "updateCityInfo >>> " + cityInfo);
        final ContentResolver resolver = getContentResolver();
        int timezoneId = 0;
        if (tzInfo == null) {
            // The city wrapper doesn't contain any info about timezone
            logw(requestId, "updateCityInfo: city has no timezone info");
        } else if (!tzInfo.hasTimezoneRules) {
            // The city wrapper contains timezone name but doesn't
            // contain exact timezone rules, so try to locate timezone
            // by its name in the timezone table.
            logw(requestId, "updateCityInfo: city has timezone name \"" + tzInfo.timezoneName + "\", but has no timezone rules");
            timezoneId = YandexCitiesContract.YandexTimezones.queryTimezoneId(tzInfo.timezoneName, this, resolver);
        } else {
            // The city wrapper contains all timezone rules
            logd(requestId, "updateCityInfo: city has timezone rules: "+ tzInfo);
            Uri timezoneUri = resolver.insert(YandexCitiesContract.YandexTimezones.getContentUri(this),
                    YandexCitiesContract.YandexTimezones.toContentValues(tzInfo));
            // A null insert result leaves timezoneId at 0.
            if (timezoneUri != null)
            	timezoneId = (int) ContentUris.parseId(timezoneUri);
        }

        // The city row is addressed by its ID and changed with update rather than insert.
        final Uri cityUri = ContentUris.withAppendedId(
                YandexCitiesContract.YandexCities.getContentUri(getApplicationContext()),
                cityInfo.cityId);
        ContentValues cv = cityInfo.toContentValuesNonNull();
        if (timezoneId != 0) {
            logd(requestId, "updateCityInfo: city has timezoneId=" +timezoneId);
            cv.put("timezone_id", timezoneId);
        }
        getContentResolver().update(cityUri, cv, null, null);
        logd(requestId, "updateCityInfo <<<");
    }
	
	@Override
	protected void onFinishedUpdateId(int requestId, int updateId, boolean wasSuccessful) {
		// Status 1 is what fromDefaultCursor in WeatherContract treats as success; any failure is
		// stored as 999.
		final int status = wasSuccessful ? 1 : 999;
		// Both types get the same status because one download delivers both current conditions and
		// forecast.
		updateStatus(updateId, status, UpdateStatus.UPDATE_TYPE_CURRENT_CONDITIONS);
		updateStatus(updateId, status, UpdateStatus.UPDATE_TYPE_FORECAST);
	}

    @Override
    protected void onStartedUpdateId(int requestId, int updateId) {
        super.onStartedUpdateId(requestId, updateId);

        // Runs after the base behavior. The city URI becomes the intent data, the "limit" extra
        // caps the count, and setPackage restricts delivery to a service in this app's own
        // package.
        Uri cityUri = YandexCitiesContract.YandexCities.getUri(this, updateId);
        Intent videoIntent = new Intent("ru.yandex.shell.webcams.ACTION_DOWNLOAD");
        videoIntent.setData(cityUri);
        videoIntent.putExtra("limit", 5); // download at most 5 items
        videoIntent.setPackage(getPackageName());
        startService(videoIntent);
    }
}
