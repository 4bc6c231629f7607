/*
 * Requests the startup identifiers from the shared Counter, which must already be initialized; a
 * caller without a callback gets a shared empty one instead.
 */
package com.torbedor.shell.util;

import android.content.Context;

import com.yandex.metrica.Counter;
import com.yandex.metrica.IIdentifierCallback;

/** Runs the startup protocol, which obtains the app's uuid and device id. */
public final class StartupUtil {

	/**
	 * Kept in a static field, so it stays reachable even though Counter holds it only weakly.
	 */
	private static final IIdentifierCallback NO_CALLBACK = new IIdentifierCallback() {

		@Override
		public void onReceive( String uuid, String deviceId ) {
		}
	};

	private StartupUtil() {
	}

	/**
	 * Asks the initialized Counter for the identifiers; a startup request goes out when one is not
	 * stored yet. The callback, if given, gets them once both are known. Counter holds it weakly.
	 */
	public static void callStartupProtocol( Context ctx, IIdentifierCallback callback ) {
		Counter.sharedInstance().requestStartupIdentifiers( callback != null ? callback : NO_CALLBACK );
	}
}
