/*
 * Names the SharedPreferences files and keys the SDK uses. Every file name is the app package name
 * plus a fixed suffix and is opened in private mode. For example, package com.example.app with
 * "_startupinfopreferences" gives com.example.app_startupinfopreferences. Both enums hold key
 * prefixes, and getKey appends a session name, so KEY_STARTUP_UUID for session s becomes
 * PREF_KEY_UID_s. This keeps each session's values apart inside one shared file.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

class StartupPreferences {
    static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(context.getPackageName() + name, Context.MODE_PRIVATE);
    }

    /**
     * Reads a different file from StartupKey's, with fixed keys not tied to any session. Returns
     * null when the key is absent.
     */
    static String getUuid(Context context) {
        return getPreferences(context, "_startupinfopreferences").getString("UUID", null);
    }

    static String getDeviceId(Context context) {
        return getPreferences(context, "_startupinfopreferences").getString("DEVICEID", null);
    }

    enum StartupKey {
        UNDEFINED("UNDEFINED_"), KEY_STARTUP_OBTAIN_TIME("PREF_KEY_STARTUP_OBTAIN_TIME_"), KEY_STARTUP_UUID(
                "PREF_KEY_UID_"), KEY_STARTUP_DEVICE_ID("PREF_KEY_DEVICE_ID_"), KEY_STARTUP_HOST_URL(
                 "PREF_KEY_HOST_URL_"), KEY_STARTUP_REPORT_URL("PREF_KEY_REPORT_URL_"), KEY_STARTUP_CHECK_UPDATES_URL(
                 "PREF_KEY_CHECK_UPDATES_URL_");
        private final String keyPrefix;

        StartupKey(final String key) {
            this.keyPrefix = key;
        }

        /**
         * The bare prefix serves as the key where one value is shared by all sessions, as
         * StartupTask does for the device id.
         */
        public String getPrefix() {
            return keyPrefix;
        }

        public String getKey(String sessionName) {
            return keyPrefix + sessionName;
        }

        static SharedPreferences getPreferences(final Context context) {
            return StartupPreferences.getPreferences(context, "_startupserviceinfopreferences");
        }
    }

    enum SessionKey {
        UNDEFINED("UNDEFINED_"), KEY_SESSION_SLEEP_START("SESSION_SLEEP_START_"), KEY_SESSION_ID(
                "SESSION_ID_"), KEY_SESSION_COUNTER("SESSION_COUNTER_ID_"), KEY_SESSION_INIT_TIME(
                "SESSION_INIT_TIME_"), KEY_SESSION_ALIVE_TIME("SESSION_ALIVE_TIME_");

        private final String keyPrefix;

        SessionKey(final String prefix) {
            this.keyPrefix = prefix;
        }

        public String getKey(final String sessionName) {
            return keyPrefix + sessionName;
        }

        static SharedPreferences getPreferences(final Context context) {
            return StartupPreferences.getPreferences(context, "_boundentrypreferences");
        }
    }
}
