package com.norvolin.cities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.torbedor.util.log.Logger;
import com.norvolin.cities.location.CurrentLocationPreferences;
import com.norvolin.cities.service.CurrentLocationService;

/**
 * High level functions, which uses low level functions from {@link Cities} interface.
 */
public final class CitiesHelper {

	private CitiesHelper() {
		
	}
	
	/**
	 * Requests immediate update of current location asynchronously.
	 * @param forceUpdate true to force update
	 * @param location provided location (can be <code>null</code>)
	 * @param context application context (any context from application will work)
	 * @param triggerPolicy one of TRIGGER_* constants
	 */
	public static void updateCurrentLocation(boolean forceUpdate, Location location, Context context, Logger logger, int triggerPolicy) {
		logger.d("updateCurrentLocation: forceUpdate=" + forceUpdate + " trigger policy=" + triggerPolicy);
		
		// The alarm is matched by action, component and request code 0 only. Extras such as
		// "location-is-scheduled" are ignored in that match, so cancelCurrentLocationUpdates can
		// find the scheduled alarm with a bare intent.
		Intent serviceIntent = new Intent("com.torbedor.weather.service.CurrentLocationService.UPDATE");
		
		serviceIntent.putExtra("location-force-update", forceUpdate);
		serviceIntent.putExtra("location-trigger-policy", triggerPolicy);
		if (location != null) {
			// With no location, the extra is left out entirely rather than stored as null.
			serviceIntent.putExtra("location", location);
		}
		
		serviceIntent.setComponent(new ComponentName(context, CurrentLocationService.class));
		// Returns at once; the update itself runs in CurrentLocationService.
		context.startService(serviceIntent);
	}
	
	/**
	 * Schedules current location updates according to user settings, see {@link CurrentLocationPreferences}.
	 */
	static void rescheduleCurrentLocationUpdates(Cities cities, Context context, Logger logger) {
		final CurrentLocationPreferences prefs = cities.createCurrentLocationPreferences();
		try {
			long intervalMs = prefs.getUpdateIntervalMs();
			
			logger.d("rescheduleUpdates: using intervalMs=" + intervalMs);

			scheduleCurrentLocationUpdates_Int(context, intervalMs);
		} 
		finally {
			// Runs even if reading the interval throws, so the preferences are always released.
			prefs.dispose();
		}
	}
	
	/**
	 * Schedules current location updates regularly, starting a new schedule.
	 */
	static void scheduleCurrentLocationUpdates(long intervalMs, Context context, Logger logger) {
		logger.d("scheduleUpdates: intervalMs=" + intervalMs);

		scheduleCurrentLocationUpdates_Int(context, intervalMs);
	}
	
	/**
	 * Cancels regular updates.
	 */
	static void cancelCurrentLocationUpdates(Context context, Logger logger) {
		logger.d("cancelCurrentLocationUpdates");
		
		Intent alarmIntent = new Intent("com.torbedor.weather.service.CurrentLocationService.UPDATE");
		alarmIntent.setComponent(new ComponentName(context, CurrentLocationService.class));
		
		PendingIntent pIntent = PendingIntent.getService(context, 0,
		    	alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmMgr.cancel(pIntent);
	}
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, so the first scheduled update fires about five minutes after
	 * scheduling, not immediately.
	 */
	private static final long REGULAR_UPDATES_DELAY_MS = 5 * 60 * 1000; 

	static void scheduleCurrentLocationUpdates_Int(Context context, long intervalMs) {
		Intent alarmIntent = new Intent("com.torbedor.weather.service.CurrentLocationService.UPDATE");
		alarmIntent.putExtra("location-is-scheduled", true);

		alarmIntent.setComponent(new ComponentName(context, CurrentLocationService.class));
		
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent so the new extras take effect.
		// Setting the alarm again with a matching intent replaces the previous schedule.
		PendingIntent pIntent = PendingIntent.getService(context, 0,
		    	alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // Elapsed-realtime time is unaffected by wall-clock changes and wakes the device. Because
        // the alarm is inexact, the system may shift or batch deliveries.
        alarmMgr.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + REGULAR_UPDATES_DELAY_MS, 
            intervalMs, 
            pIntent);
	}
}
