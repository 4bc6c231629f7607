/*
 * Wraps android.util.Log with the tag fixed once; each level has plain, throwable and
 * format-argument overloads.
 */
package com.torbedor.util.log;

import android.util.Log;

/**
 * A logger bound to one tag. Messages with arguments are formatted with {@link String#format}.
 */
public class Logger {

	private final String tag;

	Logger( String tag ) {
		this.tag = tag;
	}

	public void d( String msg ) {
		Log.d( tag, msg );
	}

	public void d( String msg, Throwable t ) {
		Log.d( tag, msg, t );
	}

	/**
	 * A call with only a message binds to the plain overload, so a literal % in it is never
	 * formatted; e.g. d("%d items", 3) logs "3 items".
	 */
	public void d( String fmt, Object... args ) {
		Log.d( tag, format( fmt, args ) );
	}

	public void i( String msg ) {
		Log.i( tag, msg );
	}

	public void i( String msg, Throwable t ) {
		Log.i( tag, msg, t );
	}

	public void i( String fmt, Object... args ) {
		Log.i( tag, format( fmt, args ) );
	}

	public void w( String msg ) {
		Log.w( tag, msg );
	}

	public void w( String msg, Throwable t ) {
		Log.w( tag, msg, t );
	}

	public void w( String fmt, Object... args ) {
		Log.w( tag, format( fmt, args ) );
	}

	public void e( String msg ) {
		Log.e( tag, msg );
	}

	public void e( String msg, Throwable t ) {
		Log.e( tag, msg, t );
	}

	public void e( String fmt, Object... args ) {
		Log.e( tag, format( fmt, args ) );
	}

	private static String format( String fmt, Object[] args ) {
		// With no arguments the text is returned as is; String.format uses the default locale.
		return args == null || args.length == 0 ? fmt : String.format( fmt, args );
	}
}
