/*
 * Builds explicit intents aimed at MetricaService and reads the device id from the startup
 * preferences; it holds no state.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;

/**
 * Intents for MetricaService and the device id the startup stored.
 */
final class DeviceIdHelper {

    static final String ACTION_START = "com.yandex.metrica.intent.action.START";

    private DeviceIdHelper() {
    }

    /**
     * Explicit, so binding works on every Android version.
     */
    static Intent createServiceIntent(Context context) {
        // Naming the class gives an explicit component, so the intent targets this app's
        // MetricaService.
        return new Intent(context, MetricaService.class);
    }

    /**
     * Starts MetricaService with an event in the extras: a crash report or an alarm.
     */
    static Intent createStartIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_START);
    }

    /**
     * The device id from the last startup reply, or defaultValue before there is one.
     */
    static String getDeviceId(Context context, String defaultValue) {
        // The key is the bare prefix with no package name appended, so one device id is shared by
        // all client packages in these preferences.
        return StartupPreferences.StartupKey.getPreferences(context)
                .getString(StartupPreferences.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), defaultValue);
    }
}
