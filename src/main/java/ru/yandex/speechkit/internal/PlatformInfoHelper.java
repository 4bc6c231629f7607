package ru.yandex.speechkit.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

class PlatformInfoHelper {

	static final String TAG = "SpeechKit";

	public static String getAppName(Context context) {
		int stringId = context.getApplicationInfo().labelRes;
		// labelRes is the id of the application label resource, so the name follows the current
		// locale. A label declared as a literal string has no id, and the application info holds it.
		return 0 == stringId ? String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				: context.getString(stringId);
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static int[] getScreenMetrics(Context context) {

		DisplayMetrics metrics = new DisplayMetrics();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		display.getMetrics(metrics);

		// Width first, then height, both in pixels.
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static String getLocale() {
		// Gives the underscore form such as "en_US", not a hyphenated tag.
		return Locale.getDefault().toString();
	}

	public static double[] getLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Falls back to (0, 0) when no network location is known
		Location loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null) {
			// Latitude comes first, then longitude, both in degrees.
			return new double[] { loc.getLatitude(), loc.getLongitude() };
		} else {
			return new double[] { 0, 0 };
		}
	}


}
