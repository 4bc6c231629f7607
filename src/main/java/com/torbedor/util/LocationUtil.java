/*
 * Asks whether a location provider is on; a missing service or any exception, such as from a null
 * provider, gives false.
 */
package com.torbedor.util;

import android.content.Context;
import android.location.LocationManager;

public final class LocationUtil {

	private LocationUtil() {
	}

	public static boolean isProviderEnabled( Context ctx, String provider ) {
		try {
			LocationManager lm = (LocationManager)ctx.getSystemService( Context.LOCATION_SERVICE );
			return lm != null && lm.isProviderEnabled( provider );
		} catch ( Exception e ) {
			return false;
		}
	}
}
