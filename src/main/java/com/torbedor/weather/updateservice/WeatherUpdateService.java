/*
 * Subclasses plug in four pieces: the update type, the download parameters for a city id, the
 * download client and the storing of a response. This class supplies the threading, the freshness
 * check and the logging of each attempt. The worker thread and the client are created in onCreate
 * and live until onDestroy. Every update is posted to that one thread, so the hooks are called one
 * at a time, off the main thread. isFresh reads back, on later starts, the rows written through
 * updateStatus.
 */
package com.torbedor.weather.updateservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.torbedor.updateservice.DownloadClient;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.provider.WeatherContract;

import java.util.Arrays;

/**
 * Downloads the weather of cities and stores it through the weather provider. Each start
 * carries the city ids in the int[] extra "update_ids"; they are handled on a worker thread, one
 * start after another and each city in turn: {@link #onStartedUpdateId}, the download, then
 * {@link #onDataReceived} if a response came, then {@link #onFinishedUpdateId}. Unless the boolean
 * extra "force_update" is set, a city whose last successful update is younger than half the
 * default update period is skipped.
 *
 * @param <P> download parameters
 * @param <R> download response
 */
public abstract class WeatherUpdateService<P, R> extends Service {

	public static final String EXTRA_UPDATE_IDS = "update_ids";
	public static final String EXTRA_FORCE_UPDATE = "force_update";

	/**
	 * Named after the concrete subclass, so log lines show which service wrote them.
	 */
	protected final Logger logger = Loggers.getLogger(getClass().getSimpleName());

	/**
	 * Static, so request ids count up from 1 across all instances and subclasses in the process;
	 * it is changed only inside update.
	 */
	private static int requestCount = 0;

	private HandlerThread worker;
	private Handler workerHandler;
	private DownloadClient<P, R> downloadClient;

	/** The type of update_status rows this service writes, WeatherContract.UpdateStatus.UPDATE_TYPE_*. */
	protected abstract int getUpdateType();

	protected abstract P createDownloadParameters(int id);

	/**
	 * Stores a response. Returns true if the update succeeded.
	 */
	protected abstract boolean onDataReceived(int requestId, R response);

	protected abstract DownloadClient<P, R> createDownloadClient(Context context);

	@Override
	public void onCreate() {
		super.onCreate();
		// One worker thread per service instance; all downloads run on it in the order they were
		// posted.
		worker = new HandlerThread(getClass().getSimpleName());
		worker.start();
		workerHandler = new Handler(worker.getLooper());
		// The client is made once and reused for every request of this instance.
		downloadClient = createDownloadClient(this);
	}

	@Override
	public void onDestroy() {
		// quit() drops runnables still queued, so cities not yet reached are not updated.
		worker.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent, or an intent without the ids, is logged and ends this start at once.
		final int[] ids = intent == null ? null : intent.getIntArrayExtra(EXTRA_UPDATE_IDS);
		if (ids == null) {
			logger.w("onStartCommand: no " + EXTRA_UPDATE_IDS + " in " + intent);
			// stopSelf(startId) stops the service only if no later start has arrived, so one bad
			// intent does not cut short other queued work.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final boolean force = intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false);
		logger.d("onStartCommand: ids=" + Arrays.toString(ids) + " force=" + force);
		// The runnable captures the ids and the flag; onStartCommand returns at once while the
		// worker does the work.
		workerHandler.post(new Runnable() {
			public void run() {
				try {
					for (int id : ids) {
						update(id, force);
					}
				} finally {
					// In finally so the start is released even when an exception escapes update,
					// which leaves the later ids of this start unprocessed.
					stopSelf(startId);
				}
			}
		});
		// Not sticky: if the process dies, the system does not restart the service, and pending
		// ids are lost.
		return START_NOT_STICKY;
	}

	private void update(int id, boolean force) {
		// Taken before the freshness check, so a skipped city still uses up an id.
		final int requestId = ++requestCount;
		// A forced start ignores the log; otherwise a fresh city gets no download and no new
		// status row.
		if (!force && isFresh(id)) {
			logd(requestId, "update: city " + id + " is fresh, skipped");
			return;
		}
		// Order matters: the started hook, then the download, then the finished hook with the
		// outcome.
		onStartedUpdateId(requestId, id);
		boolean ok = false;
		try {
			final R response = downloadClient.download(requestId, createDownloadParameters(id));
			// A null response counts as failure without calling onDataReceived; a false from
			// onDataReceived is a failure too.
			ok = response != null && onDataReceived(requestId, response);
		} catch (RuntimeException e) {
			logger.e("(" + requestId + ") update of city " + id + " failed: " + e, e);
		}
		logd(requestId, "update: city " + id + (ok ? " updated" : " failed"));
		// Runs on success and failure alike, so every attempted update adds one status row.
		onFinishedUpdateId(requestId, id, ok);
	}

	private boolean isFresh(int cityId) {
		// The resource is in minutes: a value of 60 gives 60 * 60 * 1000 = 3,600,000 ms.
		final long periodMs = getResources().getInteger(com.torbedor.weather.core.R.integer.weather_default_update_period) * 60L * 1000L;
		final Cursor cursor = getContentResolver().query(WeatherContract.UpdateStatus.getContentUri(this),
				WeatherContract.UpdateStatus.DEFAULT_PROJECTION, WeatherContract.UpdateStatus.CITY_ID + "=?",
				new String[] { Integer.toString(cityId) }, null);
		// If the provider returns no cursor, the city is treated as stale and downloaded.
		if (cursor == null) {
			return false;
		}
		try {
			final com.torbedor.weather.model.UpdateStatus status = WeatherContract.UpdateStatus.fromDefaultCursor(cityId, cursor);
			// Picks the success time for this service's kind of update, so the forecast and
			// current-conditions services judge freshness separately.
			final long latest = getUpdateType() == WeatherContract.UpdateStatus.UPDATE_TYPE_FORECAST
					? status.latestSuccessfulForecastTimestamp : status.latestSuccessfulCurrentConditionsTimestamp;
			// With a 60 minute period, a city last updated 20 minutes ago is skipped (1,200,000 <
			// 1,800,000 ms), and one updated 40 minutes ago is downloaded. A timestamp of 0 makes
			// the difference the whole current time, so a city with no success counts as stale.
			return System.currentTimeMillis() - latest < periodMs / 2;
		} finally {
			cursor.close();
		}
	}

	protected void onStartedUpdateId(int requestId, int updateId) {
		logd(requestId, "onStartedUpdateId: " + updateId);
	}

	/**
	 * Records the update's status: 1 for success (see WeatherContract.UpdateStatus), 999 for a
	 * failure.
	 */
	protected void onFinishedUpdateId(int requestId, int updateId, boolean wasSuccessful) {
		// Writes the row under this service's getUpdateType(), which is the type isFresh reads
		// back.
		updateStatus(updateId, wasSuccessful ? 1 : 999, getUpdateType());
	}

	/**
	 * Adds an update_status row for the city, stamped now.
	 */
	protected void updateStatus(int cityId, int status, int type) {
		// Each call appends a row stamped with the current time; earlier rows are left in place.
		final ContentValues values = new ContentValues();
		values.put(WeatherContract.UpdateStatus.CITY_ID, cityId);
		values.put(WeatherContract.UpdateStatus.STATUS, status);
		values.put(WeatherContract.UpdateStatus.TIMESTAMP, System.currentTimeMillis());
		values.put(WeatherContract.UpdateStatus.TYPE, type);
		// Goes through the content resolver, so the provider's insert notifies observers of the
		// new row's uri.
		getContentResolver().insert(WeatherContract.UpdateStatus.getContentUri(this), values);
	}

	protected void logd(int requestId, String msg) {
		logger.d("(" + requestId + ") " + msg);
	}

	protected void logw(int requestId, String msg) {
		logger.w("(" + requestId + ") " + msg);
	}
}
