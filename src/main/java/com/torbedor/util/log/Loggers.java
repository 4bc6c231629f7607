/*
 * Creates tagged Logger instances and keeps a process-wide logging switch that setContext reads
 * from resources and stop turns off.
 */
package com.torbedor.util.log;

import android.content.Context;

import com.torbedor.util.R;

/**
 * Hands out loggers. They work before {@link #setContext}; the context only tells whether
 * logging is enabled (bool/logging_enabled).
 */
public final class Loggers {

	/**
	 * Volatile so a change made on one thread is seen by others; false until setContext runs.
	 */
	private static volatile boolean loggingEnabled;

	private Loggers() {
	}

	public static Logger getLogger( Class<?> clazz ) {
		return getLogger( clazz.getSimpleName() );
	}

	public static Logger getLogger( String tag ) {
		return new Logger( tag );
	}

	public static void setContext( Context ctx ) {
		loggingEnabled = ctx.getResources().getBoolean( R.bool.logging_enabled );
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public static void stop() {
		loggingEnabled = false;
	}
}
