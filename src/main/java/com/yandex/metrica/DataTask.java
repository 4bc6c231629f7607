/*
 * Sends the session rows and then prunes them. prepareRequest snapshots the session ids into sent
 * and builds the request through ReportTask; handleResponse uses that same snapshot after an
 * answered request. The list is the only state shared between the two calls, so they must run in
 * that order on one instance.
 */
package com.yandex.metrica;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uploads the recorded sessions (start time, location, network, cell) to "sessions" under the
 * report host. Once they are taken, ended sessions whose reports are all sent are deleted; the
 * current one stays. Format as in ReportTask.
 */
class DataTask extends NetworkTask {
    private final EventDatabase database;
    private final StartupConfig params;
    private final SessionTracker tracker;
    private final List<Long> sent = new ArrayList<Long>();

    DataTask(EventDatabase database, StartupConfig params, SessionTracker tracker) {
        this.database = database;
        this.params = params;
        this.tracker = tracker;
    }

    @Override
    public boolean prepareRequest() {
        // Cleared first, so a repeated prepare holds only the sessions of the request about to go
        // out.
        sent.clear();
        final JSONObject[] sessions = ReportTask.rows(database.querySessions());
        // No request is built without sessions, or without a report host from the startup.
        if (0 == sessions.length || StringUtils.isEmpty(params.getReportUrl())) {
            return false;
        }
        for (JSONObject session : sessions) {
            sent.add(session.optLong("id"));
        }
        try {
            return ReportTask.prepare(this, "sessions", params,
                    new JSONObject().put("sessions", new JSONArray(Arrays.asList(sessions))));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean handleResponse() {
        if (!ReportTask.isAnswered(this)) {
            return false;
        }
        for (Long sessionId : sent) {
            // A session is deleted only when it is not the tracker's current one and no report
            // rows remain for it.
            if (sessionId != tracker.getSessionId() && 0 == ReportTask.rows(database.queryReports(sessionId)).length) {
                database.deleteSession(sessionId);
            }
        }
        return true;
    }
}
