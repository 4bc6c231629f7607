/*
 * Caches the display metrics and the smallest screen width, then answers device questions for the
 * startup request from that cache or from build and locale values. initDeviceInfo must run before
 * any screen getter, because those getters read the cached metrics field.
 */
package com.yandex.metrica;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device values for the startup request, cached by initDeviceInfo.
 */
final class Startup {

    private static DisplayMetrics metrics;
    private static int smallestWidthDp;

    private Startup() {
    }

    static synchronized void initDeviceInfo(Context context) {
        // A later call replaces both cached values under the class lock.
        metrics = context.getResources().getDisplayMetrics();
        smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * @return the manufacturer
     */
    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * @return the screen width in pixels
     */
    static int getScreenWidth(Context context) {
        return metrics.widthPixels;
    }

    /**
     * @return the screen height in pixels
     */
    static int getScreenHeight(Context context) {
        return metrics.heightPixels;
    }

    /**
     * @return the screen density in dpi
     */
    static int getDensityDpi(Context context) {
        return metrics.densityDpi;
    }

    /**
     * @return the scale factor
     */
    static float getScaleFactor(Context context) {
        return metrics.density;
    }

    /**
     * @return the locale, e.g. "en_US"
     */
    static String getLocale(Context context) {
        return Locale.getDefault().toString();
    }

    /**
     * @return the analytics library's build number, of its version 1.23
     */
    static String getSdkVersion() {
        return "123";
    }

    /**
     * @return TABLET when the smallest screen width is at least 600 dp
     */
    static DeviceInfo.DeviceType getDeviceType(Context context) {
        // smallestWidthDp keeps its default 0 until initDeviceInfo runs, so the type is PHONE
        // before then.
        return smallestWidthDp >= 600 ? DeviceInfo.DeviceType.TABLET : DeviceInfo.DeviceType.PHONE;
    }
}
