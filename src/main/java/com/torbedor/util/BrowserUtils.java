/*
 * Supplies the component of an in-app browser activity; callers always get null.
 */
package com.torbedor.util;

import android.content.ComponentName;
import android.content.Context;

public final class BrowserUtils {

	private BrowserUtils() {
	}

	/** The in-app browser activity; the app declares none, so there is no component to switch. */
	public static ComponentName getBrowserComponent( Context ctx ) {
		return null;
	}
}
