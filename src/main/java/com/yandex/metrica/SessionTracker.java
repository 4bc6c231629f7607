/*
 * Tracks one named session of an event counter and keeps its state in SharedPreferences under keys
 * derived from the session name. onEvent takes each incoming event, decides whether it opens a new
 * session, continues the current one or falls outside any session, and queues reports in
 * EventDatabase. NetworkController sends the queued reports, and the flush listener forces an
 * early send after a crash or every eventsInterval counted events. Stored times mix units: init
 * time is epoch milliseconds, sleep start is epoch seconds, and alive time is seconds of session
 * duration. shutdown nulls the controller, database and timer that the other methods use, so it
 * must be the last call.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;

import com.yandex.metrica.Events.EventType;
import com.yandex.metrica.StartupPreferences.SessionKey;

import java.util.Timer;
import java.util.TimerTask;

class SessionTracker {

    /**
     * Snapshot of the stored session id, the stored counter plus one, and the last saved alive
     * time. It is taken before onEvent may start a new session, so reportAlive can report the
     * previous session under its old id.
     */
    static final class SessionInfo {
        long id;
        int counter;
        long aliveTime;
        boolean isNew;

        public SessionInfo(long id, int counter, long aliveTime) {
            this.id = id;
            this.counter = counter;
            this.aliveTime = aliveTime;
            isNew = false;
        }
    }

    private NetworkController networkController = null;
    private EventDatabase database = null;
    /**
     * Set by crash handling and by background init; the next flush then forces one network send
     * and clears it.
     */
    private boolean crashed = false;
    private final Context appContext;
    private final String apiKey;
    private int dispatchPeriod;
    /**
     * Compared in onEvent with differences of epoch seconds and session-duration seconds, so it is
     * in seconds.
     */
    private int sessionTimeout;
    private int eventsInterval;
    private CounterConfiguration configuration;
    private SharedPreferences preferences;
    /**
     * -1 means no session yet. isValidSessionId accepts only values >= 0, and reports made outside
     * a session use -2.
     */
    private long sessionId;
    private int sessionCounter;
    private long sessionStartTime;
    /**
     * Session duration in seconds as of the last saveSessionState; onEvent compares the current
     * duration against it to decide whether an event still belongs to the session.
     */
    private long sessionAliveTime;
    private boolean closed = false;
    private Timer timer = new Timer();
    /**
     * Placeholders that the constructor replaces with keys built from the session name.
     */
    private String initTimeKey = "UNDEFINED";
    private String aliveTimeKey = "UNDEFINED";
    private String sessionIdKey = "UNDEFINED";
    private String sessionCounterKey = "UNDEFINED";
    private String sleepStartKey = "UNDEFINED";
    private final String sessionName;

    SessionTracker(final Context context, final String sessionName, CounterConfiguration config, String apiKey) {
        initTimeKey = SessionKey.KEY_SESSION_INIT_TIME.getKey(sessionName);
        aliveTimeKey = SessionKey.KEY_SESSION_ALIVE_TIME.getKey(sessionName);
        sessionIdKey = SessionKey.KEY_SESSION_ID.getKey(sessionName);
        sessionCounterKey = SessionKey.KEY_SESSION_COUNTER.getKey(sessionName);
        sleepStartKey = SessionKey.KEY_SESSION_SLEEP_START.getKey(sessionName);
        appContext = context.getApplicationContext();
        this.apiKey = apiKey;
        this.sessionName = sessionName;
        // Runs before database and networkController are created, which is why applyConfiguration
        // checks them for null.
        applyConfiguration(config);

        // The flush listener is handed to the database before networkController exists, which is
        // why onFlushed checks the controller for null.
        database = EventDatabase.getInstance(sessionName, context, flushListener, config);
        networkController = new NetworkController(this, database, config);

        preferences = StartupPreferences.SessionKey.getPreferences(context);
        // A value stored as int is read and rewritten as long, so the later getLong calls work. If
        // it is already a long, getInt throws ClassCastException and the value is left as is.
        if (preferences.contains(aliveTimeKey)) {
            try {
                final int aliveTime = preferences.getInt(aliveTimeKey, -1);
                preferences.edit().remove(aliveTimeKey).putLong(aliveTimeKey, aliveTime).commit();
            } catch (ClassCastException e) {
            }
        }
        if (preferences.contains(sleepStartKey)) {
            try {
                long sleepStart = preferences.getInt(sleepStartKey, 0);
                preferences.edit().remove(sleepStartKey).putLong(sleepStartKey, sleepStart).commit();
            } catch (ClassCastException e) {
            }
        }
        // When no start time is stored, the current time is used and persisted, so the duration
        // clock starts now.
        sessionStartTime = preferences.getLong(initTimeKey, System.currentTimeMillis());
        preferences.edit().putLong(initTimeKey, sessionStartTime).commit();
        // When no alive time is stored, it defaults to the current duration, which is 0 right
        // after a fresh start time.
        sessionAliveTime = preferences.getLong(aliveTimeKey, getSessionDuration());
        preferences.edit().putLong(aliveTimeKey, sessionAliveTime).commit();
        sessionId = preferences.getLong(sessionIdKey, -1);
        sessionCounter = preferences.getInt(sessionCounterKey, 0);
    }

    /**
     * Event sources:
     * - manual event reporting
     * - unhandled exceptions
     * - activity lifecycle
     */
    void onEvent(String message, int type, String extras) {
        if (getSessionDuration() < 0) {
            // Session start time lies in the future
            sessionStartTime = System.currentTimeMillis();
            sessionAliveTime = 0;
            // Sleep start is set to now, so a start event within sessionTimeout seconds still
            // continues the stored session id.
            preferences.edit()
                    .putLong(initTimeKey, sessionStartTime)
                    .putLong(sessionIdKey, sessionId)
                    .putLong(sleepStartKey, System.currentTimeMillis() / 1000)
                    .putInt(sessionCounterKey, sessionCounter)
                    .putLong(aliveTimeKey, sessionAliveTime)
                    .commit();
        }

        // A force-purge event only triggers sending of queued reports; the event itself is never
        // queued.
        final boolean purge = EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getCode() == type;
        if (purge) {
            networkController.runTasks();
        }

        /** Shutdown phase */

        final boolean forceShutdown = EventType.EVENT_TYPE_ACTIVITY_END.getCode() == type;
        if (forceShutdown) {
            // Activity end stores the id, counter and alive time, and sets sleep start to now; the
            // timeout test of the next start event measures from this moment.
            saveSessionState();
        }

        /** Filtering phase */

        final boolean skip = purge || forceShutdown;
        if (!skip) {
            // Unhandled exception is reported separately when the configuration enables it
            boolean unhandledException = false;
            // With crash reporting enabled, an unhandled exception is queued here and bypasses all
            // the session logic below.
            if (configuration.isCrashReportingEnabled() && EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getCode() == type) {
                crashed = true;
                unhandledException = true;
                // Uses the persisted counter without incrementing it, and the report carries
                // session id -1.
                final int sessionCounter = preferences.getInt(sessionCounterKey, 0);
                database.queueReport(message, sessionCounter, type, extras, getSessionDuration(), -1L);
            }

            if (!unhandledException) {
                long id = preferences.getLong(sessionIdKey, -1);
                // The stored counter plus one is the number the alive report of the previous
                // session is queued under.
                int counter = preferences.getInt(sessionCounterKey, 0) + 1;

                final SessionInfo info = new SessionInfo(id, counter, sessionAliveTime);
                final boolean init = EventType.EVENT_TYPE_INIT.getCode() == type ||
                        EventType.EVENT_TYPE_INIT_BACKGROUND.getCode() == type ||
                        EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode() == type;
                if (init) {
                    // Init, background init and manual start clear sleep start to 0. The timeout
                    // test below then sees a gap of the whole epoch in seconds, so init and manual
                    // start always open a new session.
                    preferences.edit().putLong(sleepStartKey, 0).commit();
                }

                final boolean start = EventType.EVENT_TYPE_ACTIVITY_START.getCode() == type ||
                        EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode() == type ||
                        EventType.EVENT_TYPE_INIT.getCode() == type;
                if (start) {
                    // Session Timeout check
                    long sleepStart = preferences.getLong(sleepStartKey, 0);
                    long now = System.currentTimeMillis() / 1000;
                    // Example: sleep start 1000 s, now 1040 s and timeout 30 s give 40 >= 30, so a
                    // new session begins; at 1020 s the gap is 20 and the old session continues.
                    boolean shouldCreateSession = now - sleepStart >= sessionTimeout;
                    if (shouldCreateSession) {
                        startNewSession();
                        saveSessionState();
                        info.isNew = true;
                    } else {
                        // When the session continues, id and counter are reloaded and sleep start
                        // moves to now, so each later start is measured from this one.
                        sessionId = preferences.getLong(sessionIdKey, -1);
                        sessionCounter = preferences.getInt(sessionCounterKey, 0);
                        final long nowMillis = System.currentTimeMillis();
                        preferences.edit().putLong(sleepStartKey, nowMillis / 1000).commit();
                        // With no stored session (-1), a new one is forced even inside the
                        // timeout.
                        if (-1 == sessionId) {
                            startNewSession();
                            saveSessionState();
                            info.isNew = true;
                        }
                    }
                }

                /** Start blocks start */

                if (info.isNew && start) {
                    // Only a manual start gets through this test, because init and activity start
                    // are reported further down. It queues the previous session's alive report and
                    // then a synthetic activity-start report.
                    if (!(EventType.EVENT_TYPE_INIT.getCode() == type ||
                            EventType.EVENT_TYPE_ACTIVITY_START.getCode() == type)) {
                        reportAlive(info, extras);
                        int sessionCounter = incrementCounter();
                        database.queueReport(EventType.EVENT_TYPE_ACTIVITY_START.getDescription(), sessionCounter, EventType.EVENT_TYPE_ACTIVITY_START.getCode(), extras, getSessionDuration(), sessionId);
                        preferences.edit().putInt(sessionCounterKey, sessionCounter).commit();
                    }
                }

            /** Non start event block */
                boolean skipAllEvents = false;

                if (EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode() == type) {
                    skipAllEvents = true;
                }
                if (!info.isNew && EventType.EVENT_TYPE_ACTIVITY_START.getCode() == type) {
                    // Start event on a running session
                    skipAllEvents = true;
                    // Refreshes the stored alive time and moves sleep start to now, keeping the
                    // running session alive.
                    saveSessionState();
                }
                if (!info.isNew && EventType.EVENT_TYPE_INIT.getCode() == type) {
                    // Init on a running session is not reported
                    skipAllEvents = true;
                } else if (EventType.EVENT_TYPE_INIT.getCode() == type) {
                    // Init of a new session is reported together with an activity start
                    int sessionCounter = incrementCounter();
                    // Init takes counter n-1 and activity start takes n. Example: a new session
                    // resets the counter to 0, the increment gives 1, so init is queued as 0 and
                    // activity start as 1.
                    database.queueReport(message, sessionCounter - 1, type, extras, getSessionDuration(), sessionId);
                    database.queueReport(EventType.EVENT_TYPE_ACTIVITY_START.getDescription(), sessionCounter, EventType.EVENT_TYPE_ACTIVITY_START.getCode(), extras, getSessionDuration(), sessionId);
                    preferences.edit().putInt(sessionCounterKey, sessionCounter).commit();
                    skipAllEvents = true;
                }

                if (skipAllEvents) {
                } else {
                    /** Initialize block */
                    if (EventType.EVENT_TYPE_ACTIVITY_START.getCode() == type) {
                        // Here an activity start always belongs to a new session, because starts
                        // on a running session were filtered above; it reports the previous
                        // session's alive time.
                        reportAlive(info, extras);
                    }
                    /** Shutdown block */
                    if (EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getCode() == type) {
                        // Reached only when crash reporting is disabled. Clearing sleep start
                        // makes the next start event open a new session.
                        preferences.edit().putLong(sleepStartKey, 0).commit();
                        crashed = true;
                    }
                    if (EventType.EVENT_TYPE_NATIVE_CRASH.getCode() == type) {
                        // Sends the queued reports before this crash event itself is queued below.
                        networkController.runTasks();
                        crashed = true;
                    }
                    /** Background init */
                    boolean skipEvent = false;
                    if (EventType.EVENT_TYPE_INIT_BACKGROUND.getCode() == type) {
                        // The background session id is the current epoch second minus one, floored
                        // at 0. Its init report is queued with counter 0, and crashed forces a
                        // send at the next flush.
                        final long time = Math.max(System.currentTimeMillis() / 1000 - 1, 0);
                        database.prepareSession(time);
                        crashed = true;
                        database.queueReport(message, 0, EventType.EVENT_TYPE_INIT.getCode(), extras, getSessionDuration(), time);
                        skipEvent = true;
                    }
                    if (skipEvent) {
                    } else {
                        // Adding default event
                        int sessionCounter = 0;
                        long sessionId = -2L;
                        // An event joins the session only if the time since the last saved state
                        // is within sessionTimeout and the id is valid. Example: duration 500 s,
                        // alive time 480 s and timeout 30 s give 20 <= 30, so the event is
                        // counted; otherwise it is queued with counter 0 and id -2.
                        if (getSessionDuration() - sessionAliveTime <= sessionTimeout && isValidSessionId(this.sessionId)) {
                            sessionCounter = incrementCounter();
                            sessionId = this.sessionId;
                            preferences.edit().putInt(sessionCounterKey, sessionCounter).commit();
                        }
                        database.queueReport(message, sessionCounter, type, extras, getSessionDuration(), sessionId);
                    }
                }
            }
        }
    }

    /**
     * Reports the previous session's alive time under the snapshot's id and counter, and does
     * nothing when no valid session was stored.
     */
    private void reportAlive(SessionInfo info, String extras) {
        if (isValidSessionId(info.id)) {
            database.queueReport(EventType.EVENT_TYPE_ALIVE.getDescription(), info.counter, EventType.EVENT_TYPE_ALIVE.getCode(), extras, info.aliveTime, info.id);
        }
    }

    private int incrementCounter() {
        sessionCounter++;
        return sessionCounter;
    }

    private final EventDatabase.FlushListener flushListener = new EventDatabase.FlushListener() {
        @Override
        public void onFlushed() {
            // Example: with eventsInterval 10, counters 10 and 20 force a send. An interval of 0
            // disables this trigger, and a counter of 0 never triggers it.
            final boolean reachedEventsInterval = eventsInterval > 0 && sessionCounter > 0 &&
                    sessionCounter % eventsInterval == 0;
            final boolean shouldForceFlush = reachedEventsInterval || crashed;
            if (shouldForceFlush) {
                if (null != networkController) {
                    networkController.runTasks();
                }
                crashed = false;
            }
        }
    };

    /**
     * Afterwards controller, database and timer are null. onEvent does not check this, and
     * isClosed reports it.
     */
    void shutdown() {
        // The controller, which was built with this database, is stopped before the database is
        // closed.
        networkController.stop();
        database.close();

        // cancel ends the timer thread, and purge drops its cancelled tasks; a pending
        // scheduleShutdown task is discarded.
        timer.cancel();
        timer.purge();

        networkController = null;
        database = null;
        timer = null;

        closed = true;
    }

    Context getContext() {
        return appContext;
    }

    String getApiKey() {
        return apiKey;
    }

    long getDispatchPeriod() {
        return dispatchPeriod;
    }

    long getSessionId() {
        return sessionId;
    }

    boolean isClosed() {
        return closed;
    }

    private void startNewSession() {
        // The id is the start time in epoch seconds, so it passes isValidSessionId.
        sessionId = System.currentTimeMillis() / 1000;
        sessionCounter = 0;
        database.prepareSession(sessionId);
        sessionStartTime = System.currentTimeMillis();
        // Only the start time is persisted here. Both callers follow with saveSessionState, which
        // writes the id, counter, sleep start and alive time.
        preferences.edit().putLong(initTimeKey, sessionStartTime).commit();
    }

    private void saveSessionState() {
        // Alive time becomes the current duration in seconds, and sleep start becomes now in epoch
        // seconds.
        sessionAliveTime = getSessionDuration();
        preferences.edit()
                .putLong(sessionIdKey, sessionId)
                .putLong(sleepStartKey, System.currentTimeMillis() / 1000)
                .putInt(sessionCounterKey, sessionCounter)
                .putLong(aliveTimeKey, sessionAliveTime)
                .commit();
    }

    final long getSessionDuration() {
        // Whole seconds since sessionStartTime, truncated; the result is negative when the start
        // time is ahead of the clock.
        return (System.currentTimeMillis() - sessionStartTime) / 1000;
    }

    public String getSessionName() {
        return sessionName;
    }

    /*
        Apply configuration to local parameters
     */
    final void applyConfiguration(CounterConfiguration configuration) {

        // Keeps the configuration for later crash checks and getResultReceiver. It stores the uuid
        // in the startup preferences file under a per-session key, copies timeout, events interval
        // and dispatch period, and pushes the configuration to the controller and database when
        // they exist.
        this.configuration = configuration;
        final Context context = appContext;
        final String name = sessionName;

        final String uuid = configuration.getUuid();
        final SharedPreferences preferences = StartupPreferences.getPreferences(context, "_startupserviceinfopreferences");
        // An empty uuid leaves any previously stored uuid in place.
        if (!StringUtils.isEmpty(uuid)) {
            final String key = StartupPreferences.StartupKey.KEY_STARTUP_UUID.getKey(name);
            preferences.edit().putString(key, uuid).commit();
        }
        this.sessionTimeout = configuration.getSessionTimeout();
        this.eventsInterval = configuration.getEventsInterval();
        this.dispatchPeriod = configuration.getDispatchPeriod();

        if (null != networkController) {
            // Restarting the timer makes a changed dispatch period take effect.
            networkController.restartTimer(this.dispatchPeriod);
        }

        if (null != networkController) {
            networkController.applyConfiguration(configuration);
        }

        if (null != database) {
            database.setConfiguration(configuration);
        }

        // Lets the database update the current session's record, but only when the session has a
        // valid id.
        if (null != database && isValidSessionId(sessionId)) {
            database.updateSessionLocation(sessionId);
        }
    }

    ResultReceiver getResultReceiver() {
        // Null until a configuration has been applied.
        return null != configuration ? configuration.getResultReceiver() : null;
    }

    void scheduleShutdown() {
        // shutdown runs 10 seconds later on the Timer's background thread, not on the caller's
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SessionTracker.this.shutdown();
            }
        }, 10 * 1000);
    }

    void scheduleUpdate() {
        // The alarm delay is 60 * 1000 ms, one minute, against the hourly delay
        // CheckUpdatesRequest passes for the same session name.
        SystemHelper.scheduleAlarm(appContext, sessionName, 60 * 1000);
    }

    void forceStartup() {
        if (null != networkController) {
            networkController.forceStartup();
        }
    }

    boolean isValidSessionId(final long sessionId) {
        // 0 is valid; -1 (no session) and -2 (outside any session) are not.
        return sessionId >= 0;
    }
}
