/*
 * Returns a stable device identifier, preferring ANDROID_ID and falling back to a random one kept
 * in private preferences.
 */
package com.torbedor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class DeviceUtil {

	private static final String PREFS = "device_util";
	private static final String KEY_DEVICE_ID = "device_id";

	private DeviceUtil() {
	}

	/** The device's ANDROID_ID, or else an id generated once and kept in the preferences. */
	public static String getDeviceId( Context ctx ) {
		String id = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );
		if ( !TextUtils.isEmpty( id ) ) {
			return id;
		}
		SharedPreferences prefs = ctx.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
		id = prefs.getString( KEY_DEVICE_ID, null );
		if ( id == null ) {
			// Removing the UUID's dashes leaves 32 hex characters; commit writes the id before
			// returning, and it lasts until the app's data is cleared.
			id = UUID.randomUUID().toString().replace( "-", "" );
			prefs.edit().putString( KEY_DEVICE_ID, id ).commit();
		}
		return id;
	}
}
