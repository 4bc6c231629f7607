/*
 * Receives events two ways, over the binder and by start intents, and funnels both into
 * handleEvent under the service's lock. Each event's Bundle is rebuilt into a
 * CounterConfiguration; its package name picks the SessionTracker, and its key decides whether
 * that tracker can be reused. Startup and check-updates events get special handling, and all other
 * events go to the tracker. The trackers live in a map guarded by the instance lock and are shut
 * down when the service is destroyed.
 */
package com.yandex.metrica;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.yandex.metrica.Events.EventType;
import com.yandex.metrica.StartupPreferences.StartupKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The bound service behind Counter. It keeps one SessionTracker per client package, which stores
 * the events and uploads them. Declared in the manifest with meta-data metrica:api:level.
 */
public class MetricaService extends Service {

    /**
     * Names the session of an alarm's start intent (see SystemHelper).
     */
    static final String EXTRA_KEY_SESSION = "EXTRA_KEY_SESSION";

    /**
     * Keyed by package name; read and written only under the instance lock.
     */
    private final Map<String, SessionTracker> trackers = new HashMap<String, SessionTracker>();

    /**
     * Binder calls run on binder threads and reach reportEvent, whose lock serializes them.
     */
    private final IMetricaService.Stub binder = new IMetricaService.Stub() {
        @Override
        public void reportEvent(String name, int type, String value, Bundle config) {
            MetricaService.this.reportEvent(name, type, value, config);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles a crash report that Counter could not send through the binder, and the alarms.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // The type falls back to undefined when the extra is missing.
            final int type = intent.getIntExtra("EXTRA_KEY_KEY_START_TYPE", EventType.EVENT_TYPE_UNDEFINED.getCode());
            final Bundle config = intent.getBundleExtra("EXTRA_KEY_LIB_CFG");
            // With a configuration, the intent is a full event and takes the same path as a binder
            // call, with an empty value.
            if (null != config) {
                reportEvent(intent.getStringExtra("EXTRA_KEY_KEY_START_EVENT"), type, "", config);
            } else {
                synchronized (this) {
                    // Without a configuration it is an alarm, and only an existing, open tracker
                    // for the named session gets it, under the type's description as its name.
                    final SessionTracker tracker = trackers.get(intent.getStringExtra(EXTRA_KEY_SESSION));
                    if (null != tracker && !tracker.isClosed()) {
                        handleEvent(tracker, EventType.fromCode(type).getDescription(), type, "");
                    }
                }
            }
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        // Closed trackers are skipped, so each tracker is shut down once.
        for (SessionTracker tracker : trackers.values()) {
            if (!tracker.isClosed()) {
                tracker.shutdown();
            }
        }
        trackers.clear();
        super.onDestroy();
    }

    /**
     * Events without an API key are dropped. A new key starts a new tracker for the package.
     */
    synchronized void reportEvent(String name, int type, String value, Bundle bundle) {
        final CounterConfiguration configuration = new CounterConfiguration(bundle);
        final String apiKey = configuration.getApiKey();
        final String sessionName = configuration.getPackageName();
        // The package name must be present as well.
        if (StringUtils.isAnyEmpty(apiKey, sessionName)) {
            return;
        }
        SessionTracker tracker = trackers.get(sessionName);
        // A changed key for the same package shuts down the open tracker before the replacement
        // test below.
        if (null != tracker && !tracker.isClosed() && !apiKey.equals(tracker.getApiKey())) {
            tracker.shutdown();
        }
        // When the tracker is missing or closed, a new one takes the package's slot; otherwise the
        // existing tracker takes this event's settings.
        if (null == tracker || tracker.isClosed()) {
            tracker = new SessionTracker(this, sessionName, configuration, apiKey);
            trackers.put(sessionName, tracker);
        } else {
            tracker.applyConfiguration(configuration);
        }
        handleEvent(tracker, name, type, value);
    }

    private void handleEvent(SessionTracker tracker, String name, int type, String value) {
        if (EventType.EVENT_TYPE_STARTUP.getCode() == type) {
            tracker.forceStartup();
        } else if (EventType.EVENT_TYPE_CHECK_UPDATES.getCode() == type) {
            checkUpdates(tracker);
        } else {
            tracker.onEvent(name, type, value);
        }
    }

    /**
     * Needs the check-updates host and device id of a startup; until then it is tried again in a
     * minute. The startup stores that host under the report-host key.
     */
    private void checkUpdates(SessionTracker tracker) {
        final SharedPreferences preferences = StartupKey.getPreferences(this);
        final String host = preferences.getString(StartupKey.KEY_STARTUP_REPORT_URL.getKey(tracker.getSessionName()), null);
        final String deviceId = DeviceIdHelper.getDeviceId(this, null);
        // If either value is missing, the tracker defers the check.
        if (StringUtils.isAnyEmpty(host, deviceId)) {
            tracker.scheduleUpdate();
            return;
        }
        final CheckUpdatesRequest request = new CheckUpdatesRequest(this, deviceId, tracker.getSessionName());
        request.setBaseUrl(host);
        request.addParam("uuid", deviceId);
        // Runs on its own thread, off the service's main thread.
        new Thread(request, "CheckUpdates").start();
    }
}
