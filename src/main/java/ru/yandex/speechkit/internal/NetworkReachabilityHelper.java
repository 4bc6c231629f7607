/*
 * Reports the device's network type as one of three int codes. Mobile is checked before Wi-Fi, so
 * a device with both active counts as mobile, and a network that is still connecting counts as
 * reachable.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkReachabilityHelper {

	static final String TAG = "SpeechKit";

	static int CONNECTION_TYPE_NONE = 0;
	static int CONNECTION_TYPE_MOBILE = 1;
	static int CONNECTION_TYPE_WIFI = 2;

	public static int getConnectionType(Context context) {

		ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile network info.
		NetworkInfo mobile = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A null state matches neither comparison below, so checking moves on to Wi-Fi.
		NetworkInfo.State state = null == mobile ? null : mobile.getState();
		if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) { return CONNECTION_TYPE_MOBILE; }

		state = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) { return CONNECTION_TYPE_WIFI; }

		// Reached when neither network is connected or connecting, for example when both are
		// disconnected.
		return CONNECTION_TYPE_NONE;
	}

}
