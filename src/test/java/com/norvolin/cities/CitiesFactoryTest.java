/*
 * Robolectric tests of CitiesFactory against the app's bundled data. They check the configured
 * data source and default city lists, the refusal of a configuration that names no source, and the
 * timezone rules of known cities.
 */
package com.norvolin.cities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.norvolin.cities.model.CityInfo;
import com.norvolin.cities.model.TimezoneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CitiesFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theConfiguredSourceServesTheDefaultCities() {
		Cities cities = CitiesFactory.createCities(context);
		assertTrue(cities instanceof YandexCities);
		assertEquals(CitiesFactory.DataSource.YANDEX, CitiesFactory.getDataSource(context));
		// The exact id lists and their order are asserted, so any change to the configured
		// defaults breaks this test.
		assertArrayEquals(new int[] { 1001, 1002 }, CitiesFactory.getDefaultWeatherIds(context));
		assertArrayEquals(new int[] { 1001, 1003, 1005, 1007 }, CitiesFactory.getDefaultWorldTimeIds(context));
		// Every default id must resolve to a city with the same id and a positive timezone id.
		for (int id : CitiesFactory.getDefaultGrouponIds(context)) {
			CityInfo city = cities.queryCity(id);
			assertEquals(id, city.cityId);
			assertTrue(city.timezoneId > 0);
		}
		assertEquals("Moscow", cities.queryCity(CitiesFactory.getDefaultTimeIds(context)[0]).cityName);
	}

	@Test
	public void aConfigWithoutSourceIsRefused() {
		try {
			// A style that names no data source must throw a RuntimeException, while the UNKNOWN
			// source gives null instead of throwing.
			CitiesFactory.createCities(context, com.norvolin.shell3d.R.style.WeatherConfig);
			fail("a config without data source was accepted");
		} catch (RuntimeException expected) {
		}
		assertNull(CitiesFactory.createCities(context, CitiesFactory.DataSource.UNKNOWN));
	}

	@Test
	public void timezonesComeWithTheirRules() {
		Cities cities = CitiesFactory.createCities(context);
		TimezoneInfo kiev = cities.queryTimezone(cities.queryCity(1003).timezoneId);
		assertEquals("Europe/Kiev", kiev.timezoneName);
		assertTrue(kiev.hasTimezoneRules);
		// The cast fails if the DST rule has a different rule type, so it also checks the rule
		// class.
		TimezoneInfo.MonthWeekDayRule dst = (TimezoneInfo.MonthWeekDayRule) kiev.dstRule;
		assertEquals(3, dst.month);
		assertEquals(5, dst.week);
		assertEquals(3, dst.hour);

		TimezoneInfo tehran = cities.queryTimezone(cities.queryCity(1007).timezoneId);
		TimezoneInfo.DayOfYearRule standard = (TimezoneInfo.DayOfYearRule) tehran.standardRule;
		assertEquals(264, standard.dayOfYear);
		assertTrue(standard.feb29isNeverCounted);

		TimezoneInfo moscow = cities.queryTimezone(cities.queryCity(1001).timezoneId);
		assertNull(moscow.dstRule);
		// An id with no timezone row gives null.
		assertNull(cities.queryTimezone(99));
	}
}
