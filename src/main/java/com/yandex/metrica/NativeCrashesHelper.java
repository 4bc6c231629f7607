/*
 * Gates native crash reporting behind isSupported and, through CrashTask, turns crash dumps found
 * in the app's files directory into events. Because isSupported returns false, enabled never
 * becomes true and install always returns false.
 */
package com.yandex.metrica;

import android.content.Context;

import java.io.File;

/**
 * Native crash reporting. It needs a native crash handler library, and none is shipped here, so it
 * is not supported and install fails.
 */
final class NativeCrashesHelper {

    /**
     * Where an installed handler writes one text dump per native crash.
     */
    static final String CRASHES_DIR = "native_crashes";

    private static boolean enabled = false;

    private NativeCrashesHelper() {
    }

    static boolean isSupported() {
        return false;
    }

    static synchronized void setEnabled(boolean isEnabled) {
        // Enabling requires support, so a true argument still yields false here.
        enabled = isEnabled && isSupported();
    }

    static synchronized boolean install(Context context) {
        setEnabled(isSupported());
        return enabled;
    }

    static synchronized void uninstall() {
        enabled = false;
    }

    /**
     * Reports the stored native crash dumps, one event each, and deletes them.
     */
    static class CrashTask implements Runnable {
        private final Context context;
        private final Counter counter;

        CrashTask(Context context, Counter counter) {
            this.context = context;
            this.counter = counter;
        }

        @Override
        public void run() {
            // listFiles gives null when the directory does not exist, and the task then does
            // nothing.
            final File[] dumps = new File(context.getFilesDir(), CRASHES_DIR).listFiles();
            if (null == dumps) {
                return;
            }
            for (File dump : dumps) {
                try {
                    counter.reportNativeCrash(IoUtils.readFile(dump.getPath()));
                } catch (Exception ignored) {
                }
                // Deleted even when reading or reporting threw, so one bad dump is not retried on
                // every run.
                dump.delete();
            }
        }
    }
}
