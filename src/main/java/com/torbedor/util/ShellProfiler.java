/*
 * Static begin and end timers keyed by label in one shared map, synchronized so several threads
 * can use them.
 */
package com.torbedor.util;

import android.os.SystemClock;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.HashMap;

/** Times labelled durations from begin to end and logs them. */
public final class ShellProfiler {

	private static final Logger logger = Loggers.getLogger( ShellProfiler.class );
	private static final HashMap<String, Long> starts = new HashMap<String, Long>();

	private ShellProfiler() {
	}

	public static synchronized void ProfilerBeginDuration( String label ) {
		// Beginning the same label again restarts its timer.
		starts.put( label, SystemClock.elapsedRealtime() );
	}

	public static synchronized void ProfilerEndDuration( String label ) {
		// The start is removed, so a second end for one begin logs the warning instead of a time.
		Long start = starts.remove( label );
		if ( start == null ) {
			logger.w( "ProfilerEndDuration: no begin for " + label );
		} else {
			logger.d( label + ": " + ( SystemClock.elapsedRealtime() - start ) + " ms" );
		}
	}
}
