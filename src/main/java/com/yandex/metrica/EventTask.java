/*
 * Sends the reports filed under the two reserved session ids and trims them once the request is
 * answered. Both steps delegate to ReportTask and pass the sent map, so prepareRequest records
 * what went out and handleResponse removes exactly that.
 */
package com.yandex.metrica;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads the reports kept outside any session to "events" under the report host: unhandled
 * exceptions (session id -1) and events after the session timed out (-2). Format as in ReportTask.
 */
class EventTask extends NetworkTask {
    private final EventDatabase database;
    private final StartupConfig params;
    /**
     * The linked map keeps the insertion order in which ReportTask fills it.
     */
    private final Map<Long, Integer> sent = new LinkedHashMap<Long, Integer>();

    EventTask(EventDatabase database, StartupConfig params, SessionTracker tracker) {
        this.database = database;
        this.params = params;
    }

    @Override
    public boolean prepareRequest() {
        return ReportTask.prepareReports(this, "events", Arrays.asList(-1L, -2L), database, params, sent);
    }

    @Override
    public boolean handleResponse() {
        return ReportTask.trimSent(this, database, sent);
    }
}
