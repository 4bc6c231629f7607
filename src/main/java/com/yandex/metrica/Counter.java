/*
 * Collects analytics events and forwards them, in order, on a single background executor to the
 * IMetricaService that MetricaServiceConnector binds. Public report and lifecycle methods only
 * wrap data in an Event and queue an EventReporter. Events that arrive while the service is
 * unbound or sending is disabled wait in eventBuffer until flushEvents drains them. Before each
 * non-startup event, static bit flags decide which one-off system events go first: init, session
 * start, native crash check and referrer. initialize must run before sharedInstance, and startup
 * identifiers arrive through onReceiveResult, are persisted and handed to IIdentifierCallback
 * objects.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Counter implements StartupResultReceiver.ResultListener {
    private static final String TAG = Counter.class.getSimpleName();

    /**
     * Process-wide singleton. It is written only under the class lock in getOrCreateInstance, and
     * stays null if the constructor throws.
     */
    private static Counter instance = null;

    /**
     * Captured when the class is initialized, before the constructor installs crashHandler, so it
     * holds the handler that was in place beforehand. crashHandler chains to it, and
     * setReportCrashesEnabled(false) restores it.
     */
    private static final Thread.UncaughtExceptionHandler defaultExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    /**
     * A single worker thread, so reporters, flushers and crash tasks run one at a time in
     * submission order, and the static flags are mostly changed from this thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class.
     * keepAliveTask and the StartupResultReceiver both post through it.
     */
    private static final Handler handler = new Handler();

    // Flag bits: 1 - referrer pending, 2 - native crash check pending, 4 - session start pending,
    // 8 - init event pending, 16 - sending through the bound service disabled
    private static Events.BitFlags flags = new Events.BitFlags();
    /**
     * Held in memory until the next reported event sends it. While flag 1 is set, it is also kept
     * in the "_referrerpreferences" store until clearReferrer removes it.
     */
    private static String referrer = null;

    /**
     * Reposts itself only while the app is in the foreground. The chain stops on the first run
     * in the background, or when onPauseActivity removes it.
     */
    private final Runnable keepAliveTask = new Runnable() {

        @Override
        public void run() {
            if(ForegroundTracker.isForeground())
            {
                sendEvent(new Event(Events.EventType.EVENT_TYPE_ALIVE.getDescription(),
                        Events.EventType.EVENT_TYPE_ACTIVITY_END.getCode()));
                // postDelayed takes milliseconds, so a keep-alive period of 10 gives a 5000 ms
                // delay before the next run.
                handler.postDelayed(this, configuration.getKeepAlivePeriod() * 500);
            }
        }
    };

    /**
     * Drains eventBuffer through the bound service, using the same per-event sequence as
     * EventReporter. flushEvents queues it on the executor.
     */
    private final class BufferFlusher implements Runnable {
        @Override
        public void run() {
            // The service is fetched once for the whole batch. If it is null, no event in the copy
            // is reported.
            final IMetricaService metricaService = serviceConnector.getService();
            try {
                // The buffer is copied and cleared first, so the loop works on a snapshot. Any
                // exception thrown part way through ends the whole batch silently.
                final List<Event> buffer = new ArrayList<Event>(eventBuffer);
                eventBuffer.clear();
                for (Event event : buffer) {
                    if (null != metricaService) {
                        // Configuration is initialized lazily before the first send, because
                        // toBundle is attached to every report.
                        if (!configuration.isInitialized()) {
                            configuration.initialize(context);
                        }
                        if (!configuration.isStartupInitialized()) {
                            configuration.initStartup(context);
                        }
                        // Startup events skip all session, init, crash and referrer handling and
                        // go straight to the service.
                        if (Events.EventType.EVENT_TYPE_STARTUP.getCode() == event.type) {
                            metricaService.reportEvent(event.name, event.type, event.value,
                                    configuration.toBundle());
                            dispatchIfIdle();
                        } else {
                            // Flag 4 is set in the constructor, so only the first activity start
                            // or manual session start after launch opens a session.
                            final boolean sessionStartPending = flags.hasFlag(4);
                            final boolean isActivityStart = Events.EventType.EVENT_TYPE_ACTIVITY_START.getCode() == event.type;
                            final boolean isStartingNewSessionManually =
                                    Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode() == event.type;
                            // The non-short-circuit & and | on booleans still give the usual
                            // logical result, because neither side has side effects.
                            final boolean isStartingNewSession = (isActivityStart | isStartingNewSessionManually)
                                    &sessionStartPending;
                            // Example: on a first launch, flags 4 and 8 are set. An activity start
                            // skips the background-init branch, sends INIT and CHECK_UPDATES, and
                            // clears both flags. If a regular event comes first, it sends
                            // INIT_BACKGROUND and clears only 8, so the later activity start sends
                            // SESSION_START_MANUALLY instead.
                            if (isStartingNewSession | flags.hasFlag(8)) {
                                // sessionLock keeps the check-and-clear of flags 4 and 8 together,
                                // so the init or session events are sent once.
                                synchronized (sessionLock) {
                                    // Reached only when flag 8 is set without a session start.
                                    // This is the init event for a process that reports before any
                                    // activity resumes.
                                    if (!isStartingNewSession) {
                                        sendSystemEvent(Events.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService);
                                        markInitDone();
                                        flags.removeFlag(8);
                                    }

                                    // Flag 8 can still be set here only when a session is
                                    // starting, because the branch above clears it otherwise.
                                    if (flags.hasFlag(8)) {
                                        sendSystemEvent(Events.EventType.EVENT_TYPE_INIT, metricaService);
                                        sendSystemEvent(Events.EventType.EVENT_TYPE_CHECK_UPDATES, metricaService);
                                        markInitDone();
                                        flags.removeFlag(8);
                                        flags.removeFlag(4);
                                    } else if (isStartingNewSession) {
                                        sendSystemEvent(Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService);
                                        sendSystemEvent(Events.EventType.EVENT_TYPE_CHECK_UPDATES, metricaService);
                                        flags.removeFlag(4);
                                    }
                                }
                            }

                            // The native crash check stays pending until native crash reporting is
                            // enabled, and then runs once as a CrashTask on the executor.
                            if (flags.hasFlag(2)) {
                                if (configuration.isNativeCrashReportingEnabled()) {
                                    executor.execute(new NativeCrashesHelper.CrashTask(context, Counter.this));
                                    flags.removeFlag(2);
                                }
                            }
                            // The event itself follows its system events, so the service receives
                            // init or session start first.
                            metricaService.reportEvent(event.name, event.type, event.value,
                                    configuration.toBundle());
                            // A pending referrer goes out once, right after the first successfully
                            // reported non-startup event. clearReferrer then also drops the
                            // persisted copy.
                            if (flags.hasFlag(1)) {
                                metricaService.reportEvent(referrer, Events.EventType.EVENT_TYPE_REFERRER.getCode(), "",
                                                configuration.toBundle());
                                clearReferrer();
                            }
                            dispatchIfIdle();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reports one event directly when the service is bound and sending is allowed. Otherwise it
     * buffers the event and requests a bind.
     */
    private final class EventReporter implements Runnable {

        private final Event event;

        public EventReporter(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            // While reports are disabled, the event is dropped here and is neither buffered nor
            // sent.
            if (configuration.isReportsEnabled()) {
                try {
                    // Flag 16, set by setSendingDisabled, sends every event into the buffer even
                    // when the service is bound.
                    if (!flags.hasFlag(16) && serviceConnector.isBound()) {
                        final IMetricaService metricaService = serviceConnector.getService();
                        if (null != metricaService) {
                            if (!configuration.isInitialized()) {
                                configuration.initialize(context);
                            }
                            if (!configuration.isStartupInitialized()) {
                                configuration.initStartup(context);
                            }

                            if (Events.EventType.EVENT_TYPE_STARTUP.getCode() == event.type) {
                                metricaService.reportEvent(event.name, event.type, event.value,
                                        configuration.toBundle());
                                dispatchIfIdle();
                            } else {
                                final boolean sessionStartPending = flags.hasFlag(4);
                                final boolean isActivityStart = Events.EventType.EVENT_TYPE_ACTIVITY_START.getCode() == event.type;
                                final boolean isStartingNewSessionManually =
                                        Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode() == event.type;
                                final boolean isStartingNewSession = (isActivityStart | isStartingNewSessionManually)
                                        &sessionStartPending;
                                if (isStartingNewSession | flags.hasFlag(8)){
                                    synchronized (sessionLock) {
                                        if (!isStartingNewSession) {
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService);
                                            markInitDone();
                                            flags.removeFlag(8);
                                        }

                                        if (flags.hasFlag(8)) {
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_INIT, metricaService);
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_CHECK_UPDATES, metricaService);
                                            markInitDone();
                                            flags.removeFlag(8);
                                            flags.removeFlag(4);
                                        } else if (isStartingNewSession) {
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService);
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_CHECK_UPDATES, metricaService);
                                            flags.removeFlag(4);
                                        }
                                    }
                                }

                                if (flags.hasFlag(2)) {
                                    if (configuration.isNativeCrashReportingEnabled()) {
                                        executor.execute(new NativeCrashesHelper.CrashTask(context, Counter.this));
                                        flags.removeFlag(2);
                                    }
                                }
                                metricaService.reportEvent(event.name, event.type, event.value,
                                        configuration.toBundle());
                                if (flags.hasFlag(1)) {
                                    metricaService.reportEvent(referrer, Events.EventType.EVENT_TYPE_REFERRER.getCode(),
                                            "", configuration.toBundle());
                                    clearReferrer();
                                }
                                dispatchIfIdle();
                            }
                        }
                    } else {
                        // The event waits in eventBuffer and is sent when flushEvents runs
                        // BufferFlusher.
                        eventBuffer.add(event);
                        serviceConnector.bind();
                    }
                } catch (Exception ex) {
                    // A failure such as a RemoteException only triggers a new bind request; the
                    // event is not added to the buffer.
                    serviceConnector.bind();
                }
            }
        }
    }

    /**
     * Changes the static flag, so it affects every reporter in the process, including ones already
     * queued.
     */
    static void setSendingDisabled(boolean disabled) {
        flags.setFlag(16, disabled);
    }

    /**
     * Null or empty strings are ignored, so an earlier referrer and flag 1 stay untouched.
     */
    static void setReferrer(String referrerString) {
        if (! StringUtils.isEmpty(referrerString)) {
            flags.addFlag(1);
            referrer = referrerString;
        }
    }

    /**
     * commit writes the preference synchronously on the calling thread, which is the executor when
     * called from the reporters.
     */
    void clearReferrer() {
        flags.removeFlag(1);
        StartupPreferences.getPreferences(context, "_referrerpreferences")
                .edit()
                .remove("PREF_KEY_REFERRER")
                .commit();
    }

    /**
     * Reports an uncaught Throwable either through the bound service or, when it can't use one, by
     * starting the service with an intent that carries the event.
     */
    private final class UnhandledExceptionReporter implements Runnable {

        private final Throwable exception;

        public UnhandledExceptionReporter(Throwable e) {
            this.exception = e;
        }

        @Override
        public void run() {
            // The stack-trace text becomes the event name, and the value stays empty.
            final String value = SystemHelper.throwableToString(null, exception);
            // Unlike EventReporter, it never checks isReportsEnabled; reportUnhandledException
            // checks it, but crashHandler does not.
            if (!flags.hasFlag(16) && serviceConnector.isBound()) {
                // Unbinding is scheduled right away, since after a crash there are usually no
                // further events to keep the connection for.
                serviceConnector.scheduleUnbind();
                final IMetricaService metricaService = serviceConnector.getService();
                try {
                    // The single-element array lets this reuse the same per-event sequence as the
                    // other reporters. Because the type is EXCEPTION_UNHANDLED, it never takes the
                    // startup branch.
                    for (Event ev : new Event[]{new Event(value, Events.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getCode())}) {
                        if (null != metricaService) {
                            if (!configuration.isInitialized()) {
                                configuration.initialize(context);
                            }
                            if (!configuration.isStartupInitialized()) {
                                configuration.initStartup(context);
                            }
                            if (Events.EventType.EVENT_TYPE_STARTUP.getCode() == ev.type) {
                                metricaService.reportEvent(ev.name, ev.type, ev.value,
                                        configuration.toBundle());
                                dispatchIfIdle();
                            } else {
                                final boolean sessionStartPending = flags.hasFlag(4);
                                final boolean isActivityStart = Events.EventType.EVENT_TYPE_ACTIVITY_START.getCode() == ev.type;
                                final boolean isStartingNewSessionManually =
                                        Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode() == ev.type;
                                final boolean isStartingNewSession = (isActivityStart | isStartingNewSessionManually)
                                        &sessionStartPending;
                                if (isStartingNewSession | flags.hasFlag(8)){
                                    synchronized (sessionLock) {
                                        if (!isStartingNewSession) {
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_INIT_BACKGROUND, metricaService);
                                            markInitDone();
                                            flags.removeFlag(8);
                                        }

                                        if (flags.hasFlag(8)) {
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_INIT, metricaService);
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_CHECK_UPDATES, metricaService);
                                            markInitDone();
                                            flags.removeFlag(8);
                                            flags.removeFlag(4);
                                        } else if (isStartingNewSession) {
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY, metricaService);
                                            sendSystemEvent(Events.EventType.EVENT_TYPE_CHECK_UPDATES, metricaService);
                                            flags.removeFlag(4);
                                        }
                                    }
                                }

                                if (flags.hasFlag(2)) {
                                    if (configuration.isNativeCrashReportingEnabled()) {
                                        executor.execute(new NativeCrashesHelper.CrashTask(context, Counter.this));
                                        flags.removeFlag(2);
                                    }
                                }
                                metricaService.reportEvent(ev.name, ev.type, ev.value,
                                        configuration.toBundle());
                                if (flags.hasFlag(1)) {
                                    metricaService.reportEvent(referrer, Events.EventType.EVENT_TYPE_REFERRER.getCode(),
                                            "", configuration.toBundle());
                                    clearReferrer();
                                }
                                dispatchIfIdle();
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                // The fallback path needs an initialized configuration, because its bundle travels
                // in the start intent.
                if (!configuration.isInitialized()) {
                    configuration.initialize(context);
                }
                if (!configuration.isStartupInitialized()) {
                    configuration.initStartup(context);
                }

                // The event text, its type code and the configuration bundle are put in extras, so
                // the started service can report the crash without a binding.
                final Intent startIntent = DeviceIdHelper.createStartIntent(context);
                startIntent.putExtra("EXTRA_KEY_KEY_START_EVENT", value);
                startIntent.putExtra("EXTRA_KEY_KEY_START_TYPE", Events.EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getCode());
                startIntent.putExtra("EXTRA_KEY_LIB_CFG", configuration.toBundle());
                context.startService(startIntent);
            }

        }
    }

    /**
     * A name, a type code from Events.EventType and a value that defaults to "". Type and name are
     * final; value is set only by the constructors.
     */
    static class Event {
        final String name;
        final int type;
        String value;

        public Event(String name, int type) {
            this.name = name;
            this.type = type;
            value = "";
        }

        /**
         * The argument order is value first, then name. Passing them the other way round swaps the
         * event's name and payload without any error.
         */
        public Event(String value, String name, int type) {
            this(name, type);
            this.value = value;
        }
    }

    private final Context context;

    private final MetricaServiceConnector serviceConnector;
    /**
     * An ArrayList that is not synchronized. It is filled and drained by tasks on the single
     * executor, and flushEvents reads isEmpty from its caller's thread.
     */
    private final List<Event> eventBuffer;
    private final CounterConfiguration configuration = new CounterConfiguration();
    /**
     * Guards the session and init flag updates in the reporters.
     */
    private final Object sessionLock = new Object();
    private StartupResultReceiver startupReceiver;
    private final DeviceInfo.StartupInfo startupInfo = new DeviceInfo.StartupInfo();
    /**
     * Guards startupInfo and identifierCallbacks between onReceiveResult,
     * requestStartupIdentifiers and notifyIdentifierCallbacks.
     */
    private final Object startupLock = new Object();
    /**
     * Only the keys are used, as a set of callbacks. Weak keys let a callback the caller no longer
     * references drop out before it is notified.
     */
    private final Map<IIdentifierCallback, Object> identifierCallbacks = new WeakHashMap<IIdentifierCallback, Object>();

    private static synchronized Counter getOrCreateInstance(Context context) {
        if (null == instance) {
            instance = new Counter(context);
        }
        return instance;
    }

    /**
     * Static synchronized on the same class lock as getOrCreateInstance, so concurrent calls
     * create at most one Counter. Exceptions from the constructor propagate from here.
     */
    public static synchronized void initialize(Context context) {
        SystemHelper.checkNotNull(context, "App Context");
        getOrCreateInstance(context);
    }

    /**
     * Reads the field without locking and throws until initialize has succeeded.
     */
    public static Counter sharedInstance() {
        if (null == instance) {
            throw new IllegalStateException("Counter isn't initialized. Use " +
                    "initialize(Context) method to initialize.");
        }
        return instance;
    }

    /**
     * Every event goes through the executor, so the caller never blocks on the service connection.
     */
    private void sendEvent(Event event) {
        executor.execute(new EventReporter(event));
    }

    public void onResumeActivity(final Activity activity) {
        SystemHelper.checkNotNull(activity, "Activity");

        // Cancels any unbind scheduled by onPauseActivity or dispatchIfIdle, so the connection
        // stays up while an activity is visible.
        serviceConnector.cancelUnbind();
        // Each resume posts the keep-alive task again; only onPauseActivity removes it.
        handler.postDelayed(keepAliveTask, configuration.getKeepAlivePeriod() * 500);

        final String activityName = activity.getClass().getSimpleName();
        sendEvent(new Event(activityName, Events.EventType.EVENT_TYPE_ACTIVITY_START.getCode()));
        // When ForegroundTracker.onActivityResumed returns true, a FORCE_PURGE_BUFFER event is
        // queued after the activity start.
        if (ForegroundTracker.onActivityResumed(activity)) {
            sendEvent(new Event(Events.EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getDescription(),
                    Events.EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getCode()));
        }
    }

    public void onPauseActivity(Activity activity) {
        SystemHelper.checkNotNull(activity, "Activity");

        // Schedules an unbind and stops the keep-alive chain before reporting the activity end.
        serviceConnector.scheduleUnbind();
        handler.removeCallbacks(keepAliveTask);
        final String activityName = activity.getClass().getSimpleName();
        sendEvent(new Event(activityName, Events.EventType.EVENT_TYPE_ACTIVITY_END.getCode()));
        ForegroundTracker.onActivityPaused(activity);
    }

    public void reportEvent(String eventName) {
        SystemHelper.checkNotNull(eventName, "Event Name");

        serviceConnector.cancelUnbind();
        sendEvent(new Event(eventName, Events.EventType.EVENT_TYPE_REGULAR.getCode()));
    }

    public void reportEvent(String eventName, String jsonValue) {
        SystemHelper.checkNotNull(eventName, "Event Name");
        SystemHelper.checkNotNull(jsonValue, "JSON Value");

        serviceConnector.cancelUnbind();
        sendEvent(new Event(jsonValue, eventName, Events.EventType.EVENT_TYPE_REGULAR.getCode()));
    }

    public void reportEvent(String eventName, Map<String, Object> attributes) {
        SystemHelper.checkNotNull(eventName, "Event Name");
        SystemHelper.checkNotNull(attributes, "Attributes");

        // The attribute map is serialized with org.json and sent as the event value, with
        // eventName as its name.
        final String jsonValue = new JSONObject(attributes).toString();
        serviceConnector.cancelUnbind();
        sendEvent(new Event(jsonValue, eventName, Events.EventType.EVENT_TYPE_REGULAR.getCode()));
    }

    public void reportEvent(String eventName, JSONObject jsonValue) {
        SystemHelper.checkNotNull(eventName, "Event Name");
        SystemHelper.checkNotNull(jsonValue, "JSON Object");

        final String jsonString = jsonValue.toString();
        serviceConnector.cancelUnbind();
        sendEvent(new Event(jsonString, eventName, Events.EventType.EVENT_TYPE_REGULAR.getCode()));
    }

    public void reportError(String message, Throwable error) {
        SystemHelper.checkNotNull(message, "Message");
        SystemHelper.checkNotNull(error, "Error");

        // The stack-trace string becomes the value and the message the name, following the
        // three-argument Event constructor.
        final String errorString = SystemHelper.throwableToString(null, error);

        serviceConnector.cancelUnbind();
        sendEvent(new Event(errorString, message, Events.EventType.EVENT_TYPE_EXCEPTION_USER.getCode()));
    }

    public void reportUnhandledException(Throwable exception) {
        SystemHelper.checkNotNull(exception, "Exception");

        serviceConnector.cancelUnbind();
        // This bypasses EventReporter and its isReportsEnabled check, so the check is done here
        // instead.
        if (configuration.isReportsEnabled()) {
            sendUnhandledException(exception);
        }
    }

    public void reportNativeCrash(String reportTxt) {
        SystemHelper.checkNotNull(reportTxt, "Native Crash");

        serviceConnector.cancelUnbind();
        if (configuration.isReportsEnabled()) {
            sendNativeCrash(reportTxt);
        }
    }

    /*package*/
    void sendNativeCrash(String errorString) {
        // The native report text is the value, and the name is the NATIVE_CRASH description.
        // EventReporter checks isReportsEnabled again.
        sendEvent(new Event(errorString, Events.EventType.EVENT_TYPE_NATIVE_CRASH.getDescription(),
                Events.EventType.EVENT_TYPE_NATIVE_CRASH.getCode()));
    }

    /*package*/
    void sendUnhandledException(Throwable exception) {
        // Queued on the same executor as ordinary events, so it is sent after everything already
        // queued.
        executor.execute(new UnhandledExceptionReporter(exception));
    }

    /**
     * Installed as the process default handler in the constructor and by
     * setReportCrashesEnabled(true).
     */
    private final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // When crash reporting is disabled, nothing runs here, including the previous default
            // handler.
            if (configuration.isCrashReportingEnabled()) {
                // Both branches queue the report; in the process that isMetricaProcess detects,
                // the configuration is also marked crash pending first.
                if (SystemHelper.isMetricaProcess(context)) {
                    configuration.setCrashPending(true);
                    sendUnhandledException(exception);
                } else {
                    sendUnhandledException(exception);
                }
                // The previous handler runs right after the report is queued, not after it is
                // sent.
                if (null != defaultExceptionHandler) {
                    defaultExceptionHandler.uncaughtException(thread, exception);
                }
            }
        }
    };

    /**
     * Persists the init marker. The constructor sets flag 8 only while "init_event_pref_key" is
     * absent, so the init event is sent at most once per stored preferences.
     */
    private void markInitDone() {
        SharedPreferences.Editor editor = StartupPreferences.getPreferences(context,
                "_initpreferences").edit();
        editor.putString("init_event_pref_key", "DONE");
        editor.commit();
    }

    /**
     * Does nothing while the buffer is empty, so repeated calls don't queue empty flush tasks.
     */
    void flushEvents() {
        if (!eventBuffer.isEmpty()) {
            executor.execute(new BufferFlusher());
        }
    }

    private Counter(Context context) {
        Log.println(Log.INFO,
                   "{Metrica for Apps}:{Log}",
                   "Initializing of Metrica" +
                           ", Release type" +
                           ", Version " + getLibraryVersion() +
                           ", API Level " + getLibraryApiLevel() +
                           ", Dated 20.03.2014.");

        // The application context is kept instead of the passed one, so the long-lived singleton
        // holds no reference to a short-lived component.
        this.context = context.getApplicationContext();
        eventBuffer = new ArrayList<Event>();
        // This happens in every process, including non-main ones, before any other setup.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        serviceConnector = new MetricaServiceConnector(this.context);
        serviceConnector.addCounter(this);
        // Identifiers come from preferences first; onReceiveResult replaces them when a startup
        // result arrives.
        startupInfo.uuid = StartupPreferences.getUuid(this.context);
        startupInfo.deviceId = StartupPreferences.getDeviceId(this.context);
        configuration.initialize(this.context);
        configuration.setUuid(startupInfo.uuid);
        startupReceiver = new StartupResultReceiver(handler);
        startupReceiver.setListener(this);
        configuration.setStartupReceiver(startupReceiver);

        // Init, referrer, startup, service check, session and native-crash setup run only in the
        // main process. In other processes, flags 8, 4 and 2 stay as they were.
        if (SystemHelper.isMainProcess(this.context)) {
            final String initDoneFlag = StartupPreferences
                    .getPreferences(this.context, "_initpreferences")
                    .getString("init_event_pref_key", null);
            // Example: on a first install the key is missing, so flag 8 is set. After markInitDone
            // writes "DONE", later launches clear it.
            flags.setFlag(8, null == initDoneFlag);

            // A referrer already set through setReferrer takes priority over the persisted one.
            if (!flags.hasFlag(1)) {
                final String referrerString = StartupPreferences
                        .getPreferences(this.context, "_referrerpreferences")
                        .getString("PREF_KEY_REFERRER", null);
                setReferrer(referrerString);
            }

            // Queues a STARTUP event only if the uuid or device id is still empty after the
            // preference load.
            sendStartupEventIfNeeded();
            // Throws IllegalStateException if the class check or the service's api-level meta-data
            // fails. It propagates out of the constructor, but the events already queued stay on
            // the executor.
            assertMetricaService(this.context);
            executor.execute(new SystemHelper.ContextTask(this.context));
            // Makes the next activity start or manual session start emit the session-start system
            // events.
            flags.addFlag(4);
            // Flag 2 is set only when install succeeds, so the crash check runs only after a
            // successful install.
            if (NativeCrashesHelper.isSupported()) {
                NativeCrashesHelper.setEnabled(false);
                boolean installed = NativeCrashesHelper.install(context);
                flags.setFlag(2, installed);
            } else {
                flags.removeFlag(2);
            }
        }
    }

    private void dispatchIfIdle() {
        // Unbinding is scheduled only while the app is in the background.
        if (!ForegroundTracker.isForeground()) {
            serviceConnector.scheduleUnbind();
        }
    }

    /**
     * The value is always empty, and each call builds a fresh configuration bundle. A
     * RemoteException propagates to the calling reporter's catch block.
     */
    private void sendSystemEvent(Events.EventType eventType, IMetricaService metricaService) throws RemoteException {
        metricaService.reportEvent(eventType.getDescription(), eventType.getCode(), "",
                configuration.toBundle());
    }

    static void doNothing() {
    }

    public void setSessionTimeout(int sessionTimeOut) {
        configuration.setSessionTimeout(sessionTimeOut);
    }

    public void startNewSessionManually() {
        sendEvent(new Event(Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getDescription(),
                Events.EventType.EVENT_TYPE_SESSION_START_MANUALLY.getCode()));
    }

    public void setMaxReportsCount(int maxReportsCount) {
        configuration.setMaxReportsCount(maxReportsCount);
    }

    public void setDispatchPeriod(int dispatchPeriodSeconds) {
        configuration.setDispatchPeriod(dispatchPeriodSeconds);
    }

    public void setReportsEnabled(boolean isEnabled) {
        configuration.setReportsEnabled(isEnabled);
    }

    public void setReportCrashesEnabled(boolean isEnabled) {
        // Switching back restores the handler captured at class load, not any handler installed
        // later by other code.
        Thread.setDefaultUncaughtExceptionHandler(isEnabled ? crashHandler : defaultExceptionHandler);
        configuration.setReportCrashesEnabled(isEnabled);
    }

    public void setReportNativeCrashesEnabled(boolean isEnabled) {
        // Enabled before install is tried, then set back to false if install fails, so the
        // configuration reflects the actual result.
        configuration.setNativeCrashesEnabled(isEnabled);
        if (isEnabled) {
            boolean installed = NativeCrashesHelper.install(context);
            if (!installed) {
                configuration.setNativeCrashesEnabled(false);
            }
        } else {
            NativeCrashesHelper.uninstall();
        }
    }

    public void sendEventsBuffer() {
        sendEvent(new Event(Events.EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getDescription(),
                Events.EventType.EVENT_TYPE_FORCE_PURGE_BUFFER.getCode()));
    }

    public void setApiKey(String apiKey) {
        configuration.setApiKey(context, apiKey);
    }

    public void setCustomAppVersion(String appVersion) {
        configuration.setCustomAppVersion(appVersion);
    }

    public void setLocation(double latitude, double longitude) {
        configuration.setLocation(latitude, longitude);
    }

    public void setTrackLocationEnabled(boolean isEnabled) {
        configuration.setTrackLocationEnabled(isEnabled);
    }

    public static String getLibraryVersion() {
        return "1.23";
    }

    /**
     * assertMetricaService compares this value with the service's "metrica:api:level" meta-data,
     * which must be the integer 7.
     */
    public static int getLibraryApiLevel() {
        return 7;
    }

    /**
     * @return True if current process is Metrica process
     * */
    public static boolean isMetricaProcess(Context context) {
        return SystemHelper.isMetricaProcess(context);
    }

    /**
     * The class check runs first and throws its own message. The meta-data check then rejects a
     * missing service, missing meta-data or a different level.
     */
    private static void assertMetricaService(final Context context) {
        if (!SystemHelper.isClassAvailable("com.yandex.metrica.CounterConfiguration")) {
            throw new IllegalStateException(
                    "\nClass com.yandex.metrica.CounterConfiguration isn't found.\n" +
                    "Perhaps this is due to obfuscation.\n" +
                    "If you build your application with ProGuard,\n" +
                    "you need to keep the Metrica for Apps.\n" +
                    "Please try to use the following lines of code:\n" +
                    "##########################################\n" +
                    "-keep class com.yandex.metrica.** { *; }\n" +
                    "-dontwarn com.yandex.metrica.**\n" +
                    "##########################################");
        }

        // Stays false if any step throws, for example when the service isn't declared or has no
        // meta-data bundle, and that leads to the exception below.
        boolean isValidServiceMetadata = false;
        try {
            final ComponentName serviceName = new ComponentName(context, MetricaService.class);
            final ServiceInfo info = context
                    .getPackageManager()
                    .getServiceInfo(serviceName,
                            PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS);
            final Bundle data = info.metaData;
            isValidServiceMetadata = data.containsKey("metrica:api:level")
                    && data.getInt("metrica:api:level") == getLibraryApiLevel();
        } catch (final Exception ex) {
        }

        if (!isValidServiceMetadata) {
            throw new IllegalStateException(
                "\nPlease check the metrica:api:level attribute\n" +
                ".It should be equal to " + getLibraryApiLevel() + ".\n" +
                "Perhaps something wrong with the MetricaService component."
            );
        }
    }

    public void setCustomHostUrl(String customHostUrl) {
        // The previous host is read before it is overwritten, so it can be compared with the new
        // one.
        final String customHost = configuration.getCustomHostUrl();
        configuration.setCustomHostUrl(customHostUrl);
        // Example: previous "a" and new "a" send nothing; a previous null or "" sends a STARTUP
        // event, even when the new value is also empty.
        if (StringUtils.isEmpty(customHost) || !customHost.equals(customHostUrl)) {
            sendEvent(new Event(Events.EventType.EVENT_TYPE_STARTUP.getDescription(),
                    Events.EventType.EVENT_TYPE_STARTUP.getCode()));
        }
    }

    public void setCustomAppVersionCode(int appVersionCode) {
        configuration.setCustomAppVersionCode(appVersionCode);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only result code 1 is handled; every other code is ignored.
        switch (resultCode) {
            case 1:
                synchronized (startupLock) {
                    // Both identifiers are replaced with whatever the bundle holds, even null.
                    // Only non-empty values are written to preferences below.
                    startupInfo.uuid = resultData.getString(StartupResultReceiver.ResultKey.UuId.name());
                    startupInfo.deviceId = resultData.getString(StartupResultReceiver.ResultKey.DeviceId.name());
                    final String uuid = startupInfo.uuid;
                    if (!StringUtils.isEmpty(uuid)) {
                        StartupPreferences.getPreferences(context, "_startupinfopreferences")
                                .edit().putString("UUID", uuid).commit();
                    }
                    final String deviceId = startupInfo.deviceId;
                    if (!StringUtils.isEmpty(deviceId)) {
                        StartupPreferences.getPreferences(context, "_startupinfopreferences")
                                .edit().putString("DEVICEID", deviceId).commit();
                    }
                }
                // Runs outside startupLock, so callbacks are not invoked while the lock is held.
                notifyIdentifierCallbacks();
                break;
            default:
                break;
        }
    }

    /**
     * Uses StringUtils.isAnyEmpty, so it sends a STARTUP event when either identifier is missing.
     */
    private void sendStartupEventIfNeeded() {
        if (StringUtils.isAnyEmpty(startupInfo.uuid, startupInfo.deviceId)) {
            sendEvent(new Event(Events.EventType.EVENT_TYPE_STARTUP.getDescription(),
                    Events.EventType.EVENT_TYPE_STARTUP.getCode()));
        }
    }

    public void requestStartupIdentifiers(IIdentifierCallback callback) {
        synchronized (startupLock) {
            // Reloads from preferences only when something is missing, so fresher values from
            // onReceiveResult are not overwritten.
            if (StringUtils.isAnyEmpty(startupInfo.uuid, startupInfo.deviceId)) {
                startupInfo.uuid = StartupPreferences.getUuid(context);
                startupInfo.deviceId = StartupPreferences.getDeviceId(context);
            }
            sendStartupEventIfNeeded();
            // The callback is stored under the lock and then served or kept by
            // notifyIdentifierCallbacks. If the identifiers are missing, it waits for
            // onReceiveResult.
            identifierCallbacks.put(callback, null);
        }
        notifyIdentifierCallbacks();
    }

    /**
     * Hands the identifiers to every registered callback once both are non-empty, then forgets
     * those callbacks. While either one is missing, the callbacks stay registered.
     */
    private void notifyIdentifierCallbacks() {
        final Map<IIdentifierCallback, Object> identifierCallbacksCopy = new WeakHashMap<IIdentifierCallback, Object>();
        synchronized (startupLock) {
            if (!StringUtils.isAnyEmpty(startupInfo.uuid, startupInfo.deviceId)) {
                // Copying and clearing under the lock means each registered callback is invoked
                // only once, even when onReceiveResult and requestStartupIdentifiers notify at the
                // same time.
                identifierCallbacksCopy.putAll(identifierCallbacks);
                identifierCallbacks.clear();
            }
        }
        for (final IIdentifierCallback callback : identifierCallbacksCopy.keySet()) {
            // Runs without the lock. A callback that calls requestStartupIdentifiers again is
            // added to the cleared map and served by that call.
            callback.onReceive(startupInfo.uuid, startupInfo.deviceId);
        }
        identifierCallbacksCopy.clear();
    }
}
