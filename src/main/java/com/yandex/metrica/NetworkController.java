/*
 * Schedules the SDK's network work. The constructor builds one RequestSender thread and four tasks
 * that all share a single StartupConfig, queues the startup task at once, and starts a repeating
 * timer that calls runTasks. runTasks queues a startup task when the stored obtain time is not
 * recent, then the report, data and event tasks. stop, runTasks, restartTimer and forceStartup all
 * hold the same lock, and once stop has nulled the thread, runTasks and forceStartup do nothing.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller creates the network thread and enqueues tasks on it according to timer settings.
 */
class NetworkController {
    private final SessionTracker tracker;
    private final StartupTask startupTask;
    private final EventTask eventTask;
    private final ReportTask reportTask;
    private final DataTask dataTask;
    /**
     * One instance is handed to every task, so configuration applied here and values parsed by the
     * startup task are seen by the other tasks.
     */
    private final StartupConfig params = new StartupConfig();
    private final Object lock = new Object();
    private final Timer timer = new Timer();
    private final Context context;
    private RequestSender networkThread;
    private TimerTask timerTask;

    NetworkController(SessionTracker tracker, EventDatabase database,
                      CounterConfiguration configuration) {
        this.tracker = tracker;
        context = this.tracker.getContext();
        networkThread = new RequestSender();
        networkThread.setName("NetworkCore");
        startupTask = new StartupTask(context, params, this.tracker);
        // Runs after StartupTask's constructor has loaded the saved startup host into params. A
        // configured startup URL therefore replaces the saved one, and a different one also clears
        // the saved hosts.
        applyConfiguration(configuration);
        eventTask = new EventTask(database, params, this.tracker);
        reportTask = new ReportTask(database, params, this.tracker);
        dataTask = new DataTask(database, params, this.tracker);
        // Schedule task
        networkThread.enqueue(startupTask);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runTasks();
            }
        };
        // The period is in seconds and becomes both the first delay and the interval in
        // milliseconds, so 30 gives 30000 ms. Zero or a negative value schedules nothing, leaving
        // dispatch to runTasks and restartTimer callers.
        long dispatchPeriod = this.tracker.getDispatchPeriod();
        if (dispatchPeriod > 0) {
            timer.schedule(timerTask, dispatchPeriod * 1000, dispatchPeriod * 1000);
        }
    }


    /**
     * Update startup params if necessary
     */
    final void applyConfiguration(CounterConfiguration configuration) {
        if (params != null) {
            // Null values in the configuration leave the current params untouched, and an empty
            // startup URL is ignored entirely.
            if (configuration.getApiKey() != null) params.setApiKey(configuration.getApiKey());
            if (configuration.getAppVersionName() != null)
                params.setAppVersionName(configuration.getAppVersionName());
            if (configuration.getBuildId() != null) params.setBuildId(configuration.getBuildId());
            if (!StringUtils.isEmpty(configuration.getStartupUrl())) {
                if (!params.getStartupUrl().equals(configuration.getStartupUrl())) {
                    // Both hosts came from the old startup host. The report host is kept under the
                    // check-updates key, and the check-updates host the other way.
                    params.setCheckUpdatesUrl(null);
                    params.setReportUrl(null);
                    // The removal is written with commit, so the next prepareRequest reads null
                    // for both hosts under this session's keys.
                    SharedPreferences sp = StartupPreferences.StartupKey.getPreferences(context);
                    sp.edit()
                            .remove(StartupPreferences.StartupKey.KEY_STARTUP_REPORT_URL.getKey(tracker
                                    .getSessionName()))
                            .remove(StartupPreferences.StartupKey.KEY_STARTUP_CHECK_UPDATES_URL.getKey(tracker
                                    .getSessionName())).commit();
                }
                params.setStartupUrl(configuration.getStartupUrl());
            }
        }
    }

    /**
     * Stop network thread
     */
    void stop() {
        synchronized (lock) {
            // A cancelled Timer can never schedule again, so a later restartTimer's schedule call
            // throws and is absorbed by its catch.
            timerTask.cancel();
            timer.cancel();
            timer.purge();
            if ((null != networkThread) && networkThread.isAlive()) {
                networkThread.cancel();
            }
            // Nulling the thread under the lock makes runTasks and forceStartup skip all work from
            // here on.
            if (networkThread != null) networkThread.interrupt();
            networkThread = null;
        }
    }

    /**
     * Process current tasks: reports, events, data and startup request (if necessary)
     */
    void runTasks() {
        synchronized (lock) {
            if (networkThread != null) {
                // The startup runs when an id or the report host is missing, or the last one is
                // more than a day old.
                if (!params.isRecentlyUpdated(StartupPreferences.StartupKey.getPreferences(context).getLong(
                        StartupPreferences.StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(tracker.getSessionName()), 0))) {
                    networkThread.enqueue(startupTask);
                }
                // Queued after any startup task, in a fixed order: report, data, then events.
                networkThread.enqueue(reportTask);
                networkThread.enqueue(dataTask);
                networkThread.enqueue(eventTask);
                // This cancels the current timer task and purges it from the timer queue, so
                // further timed runs need restartTimer to schedule a new task.
                if (timerTask != null) timerTask.cancel();
                if (timer != null) {
                    timer.purge();
                }
            }
        }
    }

    /**
     * Set new network timer interval
     */
    void restartTimer(final int seconds) {
        synchronized (lock) {
            // A TimerTask can be scheduled only once, so every restart cancels the old task and
            // builds a fresh one.
            if (timerTask != null) timerTask.cancel();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    runTasks();
                }
            };
            if (timer != null) {
                timer.purge();
                if (seconds > 0) {
                    try {
                        // seconds * 1000 is int arithmetic: above 2147483 seconds it overflows to
                        // a negative delay. Timer then throws, and the empty catch absorbs that as
                        // it does a throw on a cancelled timer.
                        timer.schedule(timerTask, seconds * 1000, seconds * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reset the startup obtain time and enqueue startup task
     */
    void forceStartup() {
        synchronized (lock) {
            if (null != networkThread && null != startupTask) {
                // Writes 0 as the obtain time, the same value as never having fetched. The startup
                // task's recency check then runs against that value.
                startupTask.resetObtainTime();
                networkThread.enqueue(startupTask);
            }
        }
    }
}
