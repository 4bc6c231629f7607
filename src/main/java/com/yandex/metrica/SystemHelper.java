/*
 * Both alarm methods go through setAlarm, which builds one restart intent for the service carrying
 * an event type and a session name. ContextTask enables that same service component. Package and
 * process lookups turn their failures into null or false, so callers must handle those values.
 */
package com.yandex.metrica;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.util.Log;

import java.io.Closeable;
import java.util.List;
import java.util.UUID;

/**
 * Process, package, alarm and stream helpers shared by the client and the service.
 */
final class SystemHelper {

    private SystemHelper() {
    }

    static void closeQuietly(Closeable closeable) {
        // A null closeable is ignored, and any Exception from close is swallowed.
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    static void closeStream(Closeable closeable) {
        closeQuietly(closeable);
    }

    /**
     * Asks the service to check updates for the session after delay ms.
     */
    static void scheduleAlarm(Context context, String sessionName, long delay) {
        setAlarm(context, sessionName, Events.EventType.EVENT_TYPE_CHECK_UPDATES.getCode(), delay);
    }

    /**
     * Asks the service to run the session's network tasks after delay ms, so reports that waited
     * for the startup hosts go out.
     */
    static void setStartupRetry(Context context, String sessionName, long delay) {
        setAlarm(context, sessionName, Events.EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getCode(), delay);
    }

    /**
     * The alarm starts MetricaService with the event type and session name; one alarm is kept per
     * session and type.
     */
    private static void setAlarm(Context context, String sessionName, int type, long delay) {
        final Intent intent = DeviceIdHelper.createStartIntent(context);
        // The service reads these extras to know which event code to run and for which session.
        intent.putExtra("EXTRA_KEY_KEY_START_TYPE", type);
        intent.putExtra(MetricaService.EXTRA_KEY_SESSION, sessionName);
        // Failures of getService or of the alarm manager are swallowed, so no alarm is set and the
        // caller is not told.
        try {
            final PendingIntent operation = PendingIntent.getService(context,
                    (sessionName + type).hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC counts in wall-clock time and does not wake the device; for example, a delay of
            // 60000 targets one minute from now.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, operation);
        } catch (Exception ignored) {
        }
    }

    /**
     * The local device id: generated once and kept in the service preferences.
     */
    static synchronized String getSystemUuid(Context context) {
        final SharedPreferences preferences = StartupPreferences.getPreferences(context, "_startupserviceinfopreferences");
        String uuid = preferences.getString("PREF_KEY_SYSTEM_UUID", null);
        // A stored empty value counts as missing, so a new id is generated for it too.
        if (StringUtils.isEmpty(uuid)) {
            // Removing the dashes leaves the 32 hex digits of a random UUID.
            uuid = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, and the class lock keeps two threads from each storing
            // a different id.
            preferences.edit().putString("PREF_KEY_SYSTEM_UUID", uuid).commit();
        }
        return uuid;
    }

    static String getAppVersionName(Context context, String packageName) {
        final PackageInfo info = getPackageInfo(context, packageName);
        return null == info ? null : info.versionName;
    }

    static String getBuildId(Context context, String packageName) {
        final PackageInfo info = getPackageInfo(context, packageName);
        // versionCode becomes a decimal string, so 42 gives "42"; a package that cannot be found
        // gives null.
        return null == info ? null : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stack trace of the throwable, after the prefix when one is given.
     */
    static String throwableToString(String prefix, Throwable throwable) {
        final String trace = Log.getStackTraceString(throwable);
        return null == prefix ? trace : prefix + "\n" + trace;
    }

    static void checkNotNull(Object value, String name) {
        if (null == value) {
            throw new IllegalArgumentException(name + " should not be null");
        }
    }

    /**
     * The main process runs under the package name.
     */
    static boolean isMainProcess(Context context) {
        // When the current pid is not listed, getProcessName gives null and this returns false.
        return context.getPackageName().equals(getProcessName(context));
    }

    /**
     * True in the process that MetricaService is declared to run in.
     */
    static boolean isMetricaProcess(Context context) {
        try {
            final ServiceInfo info = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, MetricaService.class), PackageManager.GET_DISABLED_COMPONENTS);
            // The service's processName is the process it is declared to run in; a failed lookup
            // returns false.
            return info.processName.equals(getProcessName(context));
        } catch (Exception e) {
            return false;
        }
    }

    private static String getProcessName(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null; that case, or a pid missing from the list, makes
        // the name null.
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (null != processes) {
            final int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    static boolean isClassAvailable(String className) {
        try {
            // Catching Throwable also catches linkage errors and failing static initializers, so
            // such a class counts as unavailable.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Enables the MetricaService component, which Counter's check also accepts while it is
     * disabled, so that the service can be bound.
     */
    static class ContextTask implements Runnable {
        private final Context context;

        ContextTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                context.getPackageManager().setComponentEnabledSetting(
                        new ComponentName(context, MetricaService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } catch (Exception ignored) {
            }
        }
    }
}
