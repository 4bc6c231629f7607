/*
 * Tests the current-location service under Robolectric. Each update test asks the cities module
 * for an update, takes the service start request that call queued, runs the service on it and
 * polls the stored row until it carries an update time. One test answers the nearest-city lookup
 * from a local stub server, which the client finds through a system property, and checks both the
 * row and a listening client. Another turns location off and expects a no-fix status, and the last
 * checks the repeating alarm's interval, its target intent and its cancellation.
 */
package com.norvolin.cities.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norvolin.cities.Cities;
import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.nearestcity.yandex.YandexNearestCityClient;
import com.norvolin.cities.provider.CurrentLocationContract.CurrentLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.NearestCityServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationServiceTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own cities object built on
	 * the shared Robolectric application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final Cities cities = CitiesFactory.createCities(app);

	/** Runs the service on the request the cities module started and waits until the row is written. */
	private CurrentLocationInfo runRequestedUpdate() throws InterruptedException {
		// Takes the intent that the preceding cities.updateCurrentLocation call started, so this
		// helper must run after that call and once per call.
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<CurrentLocationService> service = Robolectric.buildService(CurrentLocationService.class, request).create().startCommand(0, 1);
		try {
			long deadline = System.currentTimeMillis() + 20000;
			CurrentLocationInfo info;
			// Polls until the row has a non-zero update time or 20 s pass. On timeout the
			// unwritten row is returned, so the caller's assertions fail instead of the test
			// hanging.
			while ((info = cities.queryCurrentLocation()).getLastUpdatedUtc() == 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			return info;
		} finally {
			// Destroying in finally stops the service even when the wait is interrupted.
			service.destroy();
		}
	}

	@Test
	public void writesTheCityNearestToTheFixAndTheClientFollows() throws Exception {
		NearestCityServer server = new NearestCityServer();
		// The property points the nearest-city client at the stub. The finally block clears it and
		// stops the server so later tests never reach a dead port.
		System.setProperty(YandexNearestCityClient.URL_PROPERTY, server.getUrl());
		try {
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(59.9);
			fix.setLongitude(30.3);
			fix.setTime(System.currentTimeMillis());
			// The simulated fix is what the service reads from the network provider.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			CurrentLocationClient client = new CurrentLocationClient(app);
			final List<Integer> heard = new ArrayList<Integer>();
			client.addListener(info -> heard.add(info.getCityId()));

			// This only queues a start request for the service; runRequestedUpdate performs the
			// actual run.
			cities.updateCurrentLocation(false, Cities.TRIGGER_NO_GPS);
			CurrentLocationInfo info = runRequestedUpdate();

			assertEquals(1002, info.getCityId());
			assertEquals(CurrentLocation.POSITIONING_STATUS_OK, info.getPositioningStatus());
			assertEquals(59.9, info.getLatitude(), 1e-9);
			// Drains the main looper so that any listener calls queued there have run before heard
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one notification, carrying the new city, is expected.
			assertEquals(List.of(1002), heard);
			assertEquals(1002, client.getCurrentLocation().getCityId());
			client.dispose();
		} finally {
			System.clearProperty(YandexNearestCityClient.URL_PROPERTY);
			server.stop();
		}
	}

	@Test
	public void withoutProvidersTheStatusTellsThereIsNoFix() throws Exception {
		// With location disabled no provider can give a fix, so the row is written with a no-fix
		// status instead.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		cities.updateCurrentLocation(true, Cities.TRIGGER_ANY_PROVIDER);
		CurrentLocationInfo info = runRequestedUpdate();
		assertEquals(CurrentLocation.POSITIONING_STATUS_NO_FIX, info.getPositioningStatus());
		// When there is no fix, the city id stays 0.
		assertEquals(0, info.getCityId());
	}

	@Test
	public void updatesAreScheduledAtTheIntervalAndCancelled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Rescheduling without an interval is expected to use one hour, that is 3,600,000 ms.
		cities.rescheduleCurrentLocationUpdates();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
		Intent target = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CurrentLocationService.class.getName(), target.getComponent().getClassName());
		// This extra is how the service run by the alarm is told that it was scheduled.
		assertTrue(target.getBooleanExtra("location-is-scheduled", false));

		cities.scheduleCurrentLocationUpdates(1000);
		// Scheduling again replaces the alarm rather than adding a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1000, alarms.peekNextScheduledAlarm().getIntervalMs());
		cities.cancelCurrentLocationUpdates();
		// After cancelling, no alarm is left.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
