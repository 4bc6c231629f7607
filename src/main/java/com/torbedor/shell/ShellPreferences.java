/*
 * Wraps one private SharedPreferences file that holds two app-wide values: a first-launch flag
 * that reads true until it is set, and a load-failure count that reads 0 until it is set. Each
 * setter commits synchronously, so the value is stored by the time the call returns.
 */
package com.torbedor.shell;

import android.content.Context;
import android.content.SharedPreferences;

class ShellPreferences {

    private SharedPreferences sharedPreferences;

    private static final String PREF_APPLICATION = "pref_application";

    private static final String PREFERENCE_FIRST_LAUNCH = "first_launch";
    private static final String PREFERENCE_LOAD_FAILED_COUNT = "load_failed_count";

    public ShellPreferences(Context context) {
        super();

        sharedPreferences = context.getSharedPreferences(PREF_APPLICATION, Context.MODE_PRIVATE);
    }

    public boolean getFirstLaunch() {
        return read().getBoolean(PREFERENCE_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        edit().putBoolean(PREFERENCE_FIRST_LAUNCH, isFirstLaunch).commit();
    }

    public int getLoadFailedCount() {
        return read().getInt(PREFERENCE_LOAD_FAILED_COUNT, 0);
    }

    /**
     * The count is stored exactly as given; to increment it, a caller reads it with
     * getLoadFailedCount and writes the new value back.
     */
    public void setLoadFailedCount(int count) {
        edit().putInt(PREFERENCE_LOAD_FAILED_COUNT, count).commit();
    }

    // internal methods

    private SharedPreferences read() {
        return sharedPreferences;
    }

    private SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

}
