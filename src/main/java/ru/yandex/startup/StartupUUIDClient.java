/*
 * Reads the uuid from the app's private startup preferences, whose file name is built from the
 * package name, and writes nothing.
 */
package ru.yandex.startup;

import android.content.Context;

/** Reads what the startup protocol stored for the app. */
public final class StartupUUIDClient {

	private StartupUUIDClient() {
	}

	/** The uuid the last startup obtained, or null before there is one. */
	public static String readUuidFromPreferences( Context ctx ) {
		return ctx.getSharedPreferences( ctx.getPackageName() + "_startupinfopreferences", Context.MODE_PRIVATE )
				.getString( "UUID", null );
	}
}
