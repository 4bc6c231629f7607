/*
 * A process-wide singleton whose receiver is registered with a context in resume and removed in
 * pause or stop. Only a time zone change acts, by resetting the default TimeZone; date and time
 * changes are just logged.
 */
package com.torbedor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.TimeZone;

/**
 * Follows date, time and time zone changes while the shell is resumed, keeping the process's
 * default time zone in step with the system's.
 */
public final class DateChangedObserver {

	private static final Logger logger = Loggers.getLogger( DateChangedObserver.class );
	private static final DateChangedObserver instance = new DateChangedObserver();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			logger.d( "onReceive: " + intent.getAction() );
			if ( Intent.ACTION_TIMEZONE_CHANGED.equals( intent.getAction() ) ) {
				String zone = intent.getStringExtra( Intent.EXTRA_TIMEZONE );
				// A missing zone extra passes null, which makes TimeZone read the system default
				// again on the next getDefault.
				TimeZone.setDefault( zone != null ? TimeZone.getTimeZone( zone ) : null );
			}
		}
	};

	/** The context the receiver is registered with while resumed, else null. */
	private Context registeredWith;

	private DateChangedObserver() {
	}

	public static DateChangedObserver getInstance() {
		return instance;
	}

	public synchronized void start( Context ctx ) {
		logger.d( "start" );
	}

	public synchronized void resume( Context ctx ) {
		// Resuming again with the same context registers nothing more, so the receiver is never
		// added twice to one context.
		if ( registeredWith != ctx ) {
			IntentFilter filter = new IntentFilter( Intent.ACTION_DATE_CHANGED );
			filter.addAction( Intent.ACTION_TIME_CHANGED );
			filter.addAction( Intent.ACTION_TIMEZONE_CHANGED );
			ctx.registerReceiver( receiver, filter );
			registeredWith = ctx;
		}
	}

	public synchronized void pause( Context ctx ) {
		// Pausing with a context it isn't registered with does nothing.
		if ( registeredWith == ctx ) {
			ctx.unregisterReceiver( receiver );
			registeredWith = null;
		}
	}

	public synchronized void stop( Context ctx ) {
		pause( ctx );
		logger.d( "stop" );
	}
}
