/*
 * Keeps the stored current location up to date by positioning the device and matching the position
 * to the nearest city. Each start request that carries ACTION_UPDATE is posted to one worker
 * thread, so updates run one at a time in arrival order. update first skips the work if the row is
 * still fresh, then takes the location from the intent or from getFix, asks the cities provider
 * for the nearest city, and writes coordinates, city, status and time in one call. getFix blocks
 * the worker while requestFix waits on each provider in turn, and each request stops the service
 * with its own start id when it ends.
 */
package com.norvolin.cities.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.torbedor.util.log.Logger;
import com.norvolin.cities.Cities;
import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.R;
import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.location.CurrentLocationLog;
import com.norvolin.cities.location.CurrentLocationPreferences;
import com.norvolin.cities.provider.CurrentLocationContract.CurrentLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds the city of the current location and writes it to the current-location row of the
 * configured cities provider. Started by CitiesHelper, at once or by the scheduled alarm; each
 * request runs on a worker thread, one after another.
 * <p>
 * Extras: "location-force-update" (boolean) updates even if the row is fresh and waits for a new
 * fix rather than taking the last known one; "location-trigger-policy" (int, Cities.TRIGGER_*;
 * scheduled updates default to TRIGGER_NO_GPS); "location" (Location) skips positioning.
 */
public class CurrentLocationService extends Service {

	public static final String ACTION_UPDATE = "com.torbedor.weather.service.CurrentLocationService.UPDATE";

	private static final Logger logger = CurrentLocationLog.logger;

	private HandlerThread worker;
	private Handler workerHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// One looper for all requests: a long wait for a fix delays every later request rather
		// than running beside it.
		worker = new HandlerThread("CurrentLocationService");
		worker.start();
		workerHandler = new Handler(worker.getLooper());
	}

	@Override
	public void onDestroy() {
		// Quitting drops updates that are posted but not yet run; their stopSelf calls never
		// happen, which no longer matters once the service is being destroyed.
		worker.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Any other start is stopped at once with its own id, so it does not keep the service
		// alive.
		if (intent == null || !ACTION_UPDATE.equals(intent.getAction())) {
			logger.w("CurrentLocationService: ignoring " + intent);
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		workerHandler.post(new Runnable() {
			public void run() {
				try {
					update(intent);
				} catch (Exception e) {
					logger.e("CurrentLocationService: update failed: " + e, e);
				} finally {
					// stopSelf with a start id only stops the service if no newer start has
					// arrived, so a request still queued behind this one keeps it running. It runs
					// in finally, so a failed update still releases its start.
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	private void update(Intent intent) {
		boolean force = intent.getBooleanExtra("location-force-update", false);
		boolean scheduled = intent.getBooleanExtra("location-is-scheduled", false);
		// An explicit "location-trigger-policy" extra wins; otherwise scheduled runs leave out GPS
		// and direct runs may use any enabled provider.
		int triggerPolicy = intent.getIntExtra("location-trigger-policy", scheduled ? Cities.TRIGGER_NO_GPS : Cities.TRIGGER_ANY_PROVIDER);
		Location location = intent.getParcelableExtra("location");
		logger.d("CurrentLocationService.update: force=" + force + " scheduled=" + scheduled
				+ " triggerPolicy=" + triggerPolicy + " location=" + location);

		Cities cities = CitiesFactory.createCities(this);
		// The freshness check comes before the "location" extra is looked at, so an unforced
		// update that carries a location is also skipped while the row is fresh.
		if (!force && isFresh(cities)) {
			logger.d("CurrentLocationService.update: current location is fresh, skipped");
			return;
		}

		if (location == null) {
			location = getFix(triggerPolicy, force);
		}
		ContentValues values = new ContentValues();
		// Without a fix only the status and time are written, so the latitude, longitude and city
		// id already in the row stay as they were.
		if (location == null) {
			values.put(CurrentLocation.POSITIONING_STATUS, CurrentLocation.POSITIONING_STATUS_NO_FIX);
		} else {
			values.put(CurrentLocation.LATITUDE, location.getLatitude());
			values.put(CurrentLocation.LONGITUDE, location.getLongitude());
			int cityId = queryNearestCityId(cities, location);
			// A city id of 0 means no match. In that case the coordinates are still written, with
			// status NO_CITY.
			if (cityId != 0) {
				values.put(CurrentLocation.CITY_ID, cityId);
				values.put(CurrentLocation.POSITIONING_STATUS, CurrentLocation.POSITIONING_STATUS_OK);
			} else {
				values.put(CurrentLocation.POSITIONING_STATUS, CurrentLocation.POSITIONING_STATUS_NO_CITY);
			}
		}
		// The time is written on every outcome, including NO_FIX, so a failed attempt also counts
		// as fresh for the next unforced update.
		values.put(CurrentLocation.LAST_UPDATED_UTC, System.currentTimeMillis());
		logger.d("CurrentLocationService.update: writing " + values);
		cities.updateCurrentLocation(values, null, null);
	}

	/**
	 * True if the row was updated less than half an update interval ago.
	 */
	private static boolean isFresh(Cities cities) {
		CurrentLocationInfo info = cities.queryCurrentLocation();
		CurrentLocationPreferences prefs = cities.createCurrentLocationPreferences();
		try {
			// For example, with a one-hour interval the row is fresh for 30 minutes after the last
			// write. The preferences are disposed even when the comparison throws.
			return System.currentTimeMillis() - info.getLastUpdatedUtc() < prefs.getUpdateIntervalMs() / 2;
		} finally {
			prefs.dispose();
		}
	}

	private static int queryNearestCityId(Cities cities, Location location) {
		// The limit of 1 keeps only the first row of the nearest-cities query. A null or empty
		// cursor gives 0, which update treats as no city.
		Cursor cursor = cities.queryNearestCities(location, new String[] { "city_id" }, null, null, null, 1);
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Unless forced, the newest last known location of the allowed providers. Otherwise, or if
	 * there is none, a new fix from each enabled provider in turn (network first), each waited
	 * for no longer than its timeout; at last the newest last known location, if any.
	 */
	private Location getFix(int triggerPolicy, boolean force) {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only enabled providers are listed. They are copied into a new list so that removing and
		// reordering them here never touches the manager's result. With no providers left, the
		// method returns null and update writes NO_FIX.
		List<String> providers = new ArrayList<String>(lm.getProviders(true));
		if (triggerPolicy == Cities.TRIGGER_NO_GPS) {
			providers.remove(LocationManager.GPS_PROVIDER);
		}
		if (providers.remove(LocationManager.NETWORK_PROVIDER)) {
			providers.add(0, LocationManager.NETWORK_PROVIDER);
		}
		logger.d("CurrentLocationService.getFix: providers=" + providers);

		Location lastKnown = null;
		// The newest fix wins by its time. For example, a network fix at time 1000 and a GPS fix
		// at time 2000 give the GPS one.
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (lastKnown == null || l.getTime() > lastKnown.getTime())) {
				lastKnown = l;
			}
		}
		if (!force && lastKnown != null) {
			return lastKnown;
		}
		// Providers are asked one at a time, so the longest wait is the sum of all their timeouts
		// before the last known location is used.
		for (String provider : providers) {
			Location fix = requestFix(lm, provider);
			if (fix != null) {
				return fix;
			}
		}
		return lastKnown;
	}

	private Location requestFix(LocationManager lm, String provider) {
		final int timeoutRes;
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			timeoutRes = R.integer.location_timeout_sec_gps;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			timeoutRes = R.integer.location_timeout_sec_network;
		} else {
			timeoutRes = R.integer.location_timeout_sec_others;
		}
		// The timeout in seconds comes from an integer resource chosen by provider: GPS, network
		// or any other.
		int timeoutSec = getResources().getInteger(timeoutRes);

		final Location[] fix = new Location[1];
		final CountDownLatch received = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				fix[0] = location;
				received.countDown();
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
		};
		// Callbacks need a looper of their own because the worker thread is blocked in await
		// below. On the worker's looper, onLocationChanged could not run until the wait had timed
		// out.
		HandlerThread callbacks = new HandlerThread("CurrentLocationService-fix");
		callbacks.start();
		try {
			// A zero minimum time and distance asks for the first fix as soon as the provider has
			// one. The latch is released by that fix.
			lm.requestLocationUpdates(provider, 0, 0, listener, callbacks.getLooper());
			// On timeout, await returns false and fix[0] stays null, so null means no fix within
			// the time.
			received.await(timeoutSec, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.w("CurrentLocationService.requestFix: " + provider + " failed: " + e);
		} finally {
			// The listener is removed and its thread stopped on every path, so no request outlives
			// this call.
			lm.removeUpdates(listener);
			callbacks.quit();
		}
		logger.d("CurrentLocationService.requestFix: " + provider + " in " + timeoutSec + "s: " + fix[0]);
		return fix[0];
	}
}
