/*
 * Keeps a process-wide set of resumed activities behind static synchronized methods. Callers
 * report each resume and pause, and can ask whether any activity remains resumed.
 */
package com.yandex.metrica;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks the resumed activities of the process. The app is in the foreground while one of them is
 * resumed.
 */
final class ForegroundTracker {

    /**
     * Weak keys let an activity that is garbage-collected without a pause drop out of the set.
     */
    private static final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private ForegroundTracker() {
    }

    static synchronized boolean isForeground() {
        return !resumed.isEmpty();
    }

    /**
     * @return true when this resume brings the app to the foreground
     */
    static synchronized boolean onActivityResumed(Activity activity) {
        // Checked before the add, so a second resume of an activity already in the set returns
        // false.
        final boolean wasBackground = resumed.isEmpty();
        resumed.add(activity);
        return wasBackground;
    }

    static synchronized void onActivityPaused(Activity activity) {
        resumed.remove(activity);
    }
}
