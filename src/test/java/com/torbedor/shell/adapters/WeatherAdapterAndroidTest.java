/*
 * Follows a city choice from the weather adapter to stored weather. selectCity starts the picker
 * for a result, and the picked city goes to the engine and starts an update service. Running that
 * service against a local stub server stores conditions that WeatherFactory then reads. A
 * cancelled pick afterwards must change nothing.
 */
package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.norvolin.cities.pick.SPBCitySelectionActivity;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;
import com.torbedor.weather.WeatherFactory;
import com.torbedor.weather.updateservice.yandex.YandexWeatherForIpadDownloadClient;
import com.torbedor.weather.updateservice.yandex.YandexWeatherUpdateServiceTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import enginestub.EngineRecorder;
import stubs.WeatherServer;


@RunWith(RobolectricTestRunner.class)
public class WeatherAdapterAndroidTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theCityPickedForTheWeatherIsUpdatedAndReachesTheEngine() throws Exception {
		ActivityController<Home> home = ShownHome.show();
		shadowOf(app).clearStartedServices(); // the services other adapters bind
		WeatherAdapterAndroid adapter = (WeatherAdapterAndroid) ShownHome.nativeCallbacks().getWeatherAdapter();
		adapter.selectCity();
		ShadowActivity.IntentForResult request = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(3, request.requestCode);

		// the picker's result comes back through Home
		Intent picked = new Intent().putExtra(SPBCitySelectionActivity.EXTRA_CITY_ID, 1005).putExtra(SPBCitySelectionActivity.EXTRA_CITY_NAME, "Istanbul");
		shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_OK, picked);
		assertEquals(1, EngineRecorder.calls("onCitySelected(").size());
		// Only the end of the call is checked, so its leading arguments do not matter here.
		assertTrue(EngineRecorder.calls("onCitySelected(").get(0).endsWith(", 1005, Istanbul)"));

		WeatherServer server = new WeatherServer();
		// The download client reads its address from this system property; the finally block
		// clears it and stops the server so later tests never see either.
		System.setProperty(YandexWeatherForIpadDownloadClient.URL_PROPERTY, server.getUrl());
		try {
			// The next started service is the one the pick started, since earlier ones were
			// cleared.
			YandexWeatherUpdateServiceTest.runUpdate(shadowOf(app).getNextStartedService());
		} finally {
			System.clearProperty(YandexWeatherForIpadDownloadClient.URL_PROPERTY);
			server.stop();
		}
		// 9 is the current temperature the stub server's data gives for city 1005.
		assertEquals(9, (int) WeatherFactory.createWeather(app).queryCurrentConditions(1005).temp);

		shadowOf(home.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// Still one call, since a cancelled pick reports nothing.
		assertEquals(1, EngineRecorder.calls("onCitySelected(").size());
		home.pause().stop().destroy();
	}
}
