/*
 * Holds one static Logger, tagged "CurrentLocation", shared by the location classes. The private
 * constructor stops instances.
 */
package com.norvolin.cities.location;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

/**
 * The log shared by everything that takes part in finding the current location.
 */
public final class CurrentLocationLog {

	public static final Logger logger = Loggers.getLogger("CurrentLocation");

	private CurrentLocationLog() {
	}
}
