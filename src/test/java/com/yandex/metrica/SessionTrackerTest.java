package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import com.yandex.metrica.Events.EventType;
import com.yandex.metrica.StartupPreferences.StartupKey;
import com.yandex.metrica.server.AnalyticsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {

    @Test
    public void sessionTimeoutDecidesWhereEventsGo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsServer server = AnalyticsServer.start();
        CounterConfiguration configuration = configuration(app, server);
        configuration.setSessionTimeout(1);
        SessionTracker tracker = new SessionTracker(app, app.getPackageName(), configuration, CounterTest.KEY);
        try {
            tracker.onEvent("init", EventType.EVENT_TYPE_INIT.getCode(), "");
            tracker.onEvent("a", EventType.EVENT_TYPE_REGULAR.getCode(), "");
            Thread.sleep(2100);
            // Past the timeout since the session was last alive: outside any session.
            tracker.onEvent("b", EventType.EVENT_TYPE_REGULAR.getCode(), "");
            // A start past the timeout opens a new session and reports the old one as alive.
            tracker.onEvent("Main", EventType.EVENT_TYPE_ACTIVITY_START.getCode(), "");
            tracker.onEvent("trace", EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getCode(), "");

            List<JSONObject> reports = null;
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                reports = CounterTest.uploadedReports(server);
                if (reports.size() >= 7) {
                    break;
                }
                tracker.onEvent("", EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getCode(), "");
            }
            // By session, newest first: the new session, the first one, crashes (-1), events outside a session (-2).
            Map<Long, List<JSONObject>> sessions = new TreeMap<Long, List<JSONObject>>(Collections.reverseOrder());
            for (JSONObject report : reports) {
                sessions.computeIfAbsent(report.getLong("session_id"), id -> new ArrayList<JSONObject>()).add(report);
            }
            List<String> described = new ArrayList<String>();
            for (List<JSONObject> session : sessions.values()) {
                described.add(CounterTest.describe(session));
            }
            assertEquals("[[2 #1], [0 #0, 2 #1, 1 #2, 7 #3], [4 #1], [1 #0]]", described.toString());
        } finally {
            tracker.shutdown();
            server.stop();
        }
    }

    @Test
    public void aRunOfTheTasksRefreshesAStartupOlderThanADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsServer server = AnalyticsServer.start();
        SessionTracker tracker = new SessionTracker(app, app.getPackageName(), configuration(app, server), CounterTest.KEY);
        SharedPreferences preferences = StartupKey.getPreferences(app);
        try {
            // The first startup has stored its ids, hosts and time.
            awaitTrue(() -> preferences.contains(StartupKey.KEY_STARTUP_HOST_URL.getKey(app.getPackageName())));
            preferences.edit().putLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(app.getPackageName()),
                    System.currentTimeMillis() / 1000 - 2 * 86400).commit();
            tracker.onEvent("", EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getCode(), "");
            awaitTrue(() -> server.received("/analytics/startup").size() == 2);
        } finally {
            tracker.shutdown();
            server.stop();
        }
    }

    @Test
    public void aSecondSetUpOfTheSameDatabaseStopsItsEarlierWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CounterTest.setStatic(EventDatabase.class, "instances", new HashMap<String, EventDatabase>());
        EventDatabase database = EventDatabase.getInstance("twice", app, null, new CounterConfiguration());
        Thread first = (Thread) CounterTest.getField(EventDatabase.class, "worker").get(database);
        EventDatabase.getInstance("twice", app, null, new CounterConfiguration());
        try {
            first.join(5000);
            assertFalse(first.isAlive());
        } finally {
            database.close();
        }
    }

    private static CounterConfiguration configuration(Application app, AnalyticsServer server) throws Exception {
        CounterTest.setStatic(EventDatabase.class, "instances", new HashMap<String, EventDatabase>());
        CounterConfiguration configuration = new CounterConfiguration();
        configuration.initialize(app);
        configuration.setApiKey(app, CounterTest.KEY);
        configuration.setCustomHostUrl(server.getUrl());
        return configuration;
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
