/*
 * Keeps a cached CurrentLocationInfo in step with the provider. A ContentObserver on the
 * current-location URI runs on the main looper; on each change it re-reads the row, stores it and
 * passes it to every listener. getCurrentLocation returns the cache and fills it on first use.
 * update asks the Cities implementation to refresh the location, and the new value arrives later
 * through the observer. The observer is registered in the constructor and removed only by dispose.
 */
package com.norvolin.cities.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.util.log.Logger;
import com.norvolin.cities.Cities;
import com.norvolin.cities.CitiesFactory;
import com.norvolin.cities.location.CurrentLocationInfo;
import com.norvolin.cities.location.CurrentLocationLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the current-location row of the configured cities provider: it keeps the latest
 * {@link CurrentLocationInfo} and tells its listeners, on the main thread, when the row changes.
 * The owner calls {@link #dispose()} when done.
 */
public class CurrentLocationClient {

	public interface Listener {
		void onCurrentLocationChanged(CurrentLocationInfo info);
	}

	private static final Logger logger = CurrentLocationLog.logger;

	private final Context context;
	private final Cities cities;
	/**
	 * Copy-on-write, so listeners can be added or removed from any thread, or from inside a
	 * callback, while onChange iterates.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * Volatile because onChange writes it on the main thread while callers on other threads may
	 * read it. Null until the first read or the first change.
	 */
	private volatile CurrentLocationInfo currentLocation;

	/**
	 * The handler on the main looper makes onChange, its provider query and the listener calls all
	 * run on the main thread.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			CurrentLocationInfo info = cities.queryCurrentLocation();
			logger.d("CurrentLocationClient: changed: " + info);
			currentLocation = info;
			for (Listener listener : listeners) {
				listener.onCurrentLocationChanged(info);
			}
		}
	};

	public CurrentLocationClient(Context context) {
		// Keeps the application context, so the client can outlive the Activity that created it.
		this.context = context.getApplicationContext();
		cities = CitiesFactory.createCities(this.context);
		// false: only changes to this exact URI are observed, not changes to URIs below it.
		this.context.getContentResolver().registerContentObserver(cities.getCurrentLocationUri(), false, observer);
	}

	/**
	 * The latest current location; read from the provider on the first call.
	 */
	public CurrentLocationInfo getCurrentLocation() {
		// The volatile field is read once into a local, so a concurrent change cannot make this
		// method return null after the check.
		CurrentLocationInfo info = currentLocation;
		if (info == null) {
			currentLocation = info = cities.queryCurrentLocation();
		}
		return info;
	}

	/**
	 * Asks the location service to update the current location.
	 */
	public void update(boolean force) {
		// Passes TRIGGER_ANY_PROVIDER as the trigger policy. The new location reaches listeners
		// through the observer, not through this call.
		cities.updateCurrentLocation(force, Cities.TRIGGER_ANY_PROVIDER);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void dispose() {
		context.getContentResolver().unregisterContentObserver(observer);
		listeners.clear();
	}
}
