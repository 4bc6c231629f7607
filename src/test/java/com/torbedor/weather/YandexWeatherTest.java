/*
 * Drives a Weather built by WeatherFactory against Robolectric's alarm manager and content
 * resolver. It checks how the repeating update alarm is scheduled and cancelled, and how
 * queryCurrentConditions falls back from the locale's language to other stored languages and then
 * to the newest row. Rows go in through the current-conditions content URI. conditionsFor swaps
 * the default locale only around building and querying a Weather. A last check builds the SPB
 * variant and calls init.
 */
package com.torbedor.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.norvolin.cities.CitiesFactory;
import com.torbedor.weather.model.CurrentConditions;
import com.torbedor.weather.provider.WeatherContract;
import com.torbedor.weather.updateservice.yandex.YandexWeatherUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class YandexWeatherTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void updatesAreScheduledForPositiveIdsAndCancelled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Weather weather = WeatherFactory.createWeather(app);
		// Ids 0 and -1 are expected to be dropped, so only 3 and 7 reach the intent.
		weather.scheduleWeatherUpdates(3600000, Arrays.asList(3, 0, -1, 7));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(3600000, alarm.getIntervalMs());
		// The first trigger should be about five minutes after now; the 1000 ms of slack covers
		// the time that passes between scheduling and this check.
		assertTrue(alarm.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 5 * 60 * 1000 - 1000);
		// The PendingIntent's saved intent carries the service component, the update action, the
		// filtered ids and a language extra.
		Intent target = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(YandexWeatherUpdateService.class.getName(), target.getComponent().getClassName());
		assertEquals(YandexWeatherUpdateService.ACTION_UPDATE, target.getAction());
		assertArrayEquals(new int[] { 3, 7 }, target.getIntArrayExtra("update_ids"));
		assertEquals("en", target.getStringExtra("lang"));

		weather.cancelWeatherUpdates();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/**
	 * Inserts one current-conditions row. The station name includes the language so that rows can
	 * be told apart.
	 */
	private void putConditions(int cityId, String lang, int date, int temp) {
		ContentValues values = new ContentValues();
		values.put("city_id", cityId);
		values.put("station", "station " + lang);
		values.put("station_lang", lang);
		values.put("date", date);
		values.put("time", 1200);
		values.put("temp", temp);
		app.getContentResolver().insert(WeatherContract.CurrentConditions.getContentUri(app), values);
	}

	/**
	 * The locale is restored in finally, so a failing query cannot leak "uk" or "tt" into later
	 * tests.
	 */
	private CurrentConditions conditionsFor(String locale, int cityId) {
		Locale saved = Locale.getDefault();
		Locale.setDefault(new Locale(locale));
		try {
			return WeatherFactory.createWeather(app).queryCurrentConditions(cityId);
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void currentConditionsFallBackByLanguageThenToTheNewestRow() {
		// Trace: ru on 20240101, tr on 20240102, then ru on 20240103. The later ru row replaces
		// the first one, so the ru query sees -3.
		putConditions(1001, "ru", 20240101, -5);
		putConditions(1001, "tr", 20240102, -4);
		putConditions(1001, "ru", 20240103, -3);
		// a city keeps one row per language, the latest stored
		assertEquals(-3, (int) conditionsFor("ru", 1001).temp);
		// en has no row of its own and is expected to get tr, while uk and be are expected to get
		// ru.
		assertEquals("tr", conditionsFor("en", 1001).stationLang);
		assertEquals("ru", conditionsFor("uk", 1001).stationLang);
		assertEquals("ru", conditionsFor("be", 1001).stationLang);
		// tt has no fallback list: the newest row, of any language
		assertEquals("ru", conditionsFor("tt", 1001).stationLang);
		// A newer tr row (20240104) becomes the newest one, so tt now gets tr.
		putConditions(1001, "tr", 20240104, -2);
		assertEquals("tr", conditionsFor("tt", 1001).stationLang);
		// A city with no rows at all gives null rather than a row of another city.
		assertNull(conditionsFor("en", 1002));
	}

	@Test
	public void spbWeatherInitDoesNotThrow() {
		Weather spb = WeatherFactory.createWeather(app, CitiesFactory.DataSource.SPB);
		spb.init();
		assertTrue(spb instanceof SPBWeather);
	}
}
