/*
 * Turns stored reports into one gzipped JSON upload and deletes them once the server answers.
 * prepareRequest collects the session ids found in the reports. prepareReports reads each
 * session's reports and records the counts in sent, and prepare builds the URL and compressed
 * body. handleResponse then hands the same map to trimSent, so the two calls must alternate on one
 * task.
 */
package com.yandex.metrica;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads the stored reports of the sessions (session ids from 0) to "report" under the report
 * host.
 *
 * The upload format, shared with EventTask and DataTask: a POST to
 * {@code <report host><path>?api_key=..&uuid=..&deviceid=..&app_version_name=..&app_build_number=..}
 * whose body is gzipped JSON, {@code {"sessions":[{"session_id":id,"reports":[row, ...]}, ...]}}
 * (DataTask sends {@code {"sessions":[row, ...]}}); a row holds its table's columns. A 2xx or 400
 * reply removes what was sent; any other reply keeps it for a retry.
 */
class ReportTask extends NetworkTask {
    private final EventDatabase database;
    private final StartupConfig params;
    /**
     * Maps a session id to the number of reports put in the current body, in body order; trimSent
     * passes each count to trimReports.
     */
    private final Map<Long, Integer> sent = new LinkedHashMap<Long, Integer>();

    ReportTask(EventDatabase database, StartupConfig params, SessionTracker tracker) {
        this.database = database;
        this.params = params;
    }

    /**
     * Goes by the reports' own session ids, so a report that arrives after DataTask deleted its
     * session's row is still sent.
     */
    @Override
    public boolean prepareRequest() {
        final List<Long> sessionIds = new ArrayList<Long>();
        // Rows with no session_id get optLong's -1 default and fail the >= 0 test, as do rows with
        // negative ids.
        for (JSONObject report : rows(database.queryReportSessions())) {
            if (report.optLong("session_id", -1) >= 0) {
                sessionIds.add(report.optLong("session_id"));
            }
        }
        return prepareReports(this, "report", sessionIds, database, params, sent);
    }

    @Override
    public boolean handleResponse() {
        return trimSent(this, database, sent);
    }

    /**
     * Collects the reports of the given sessions into the task. False when there is no report
     * host yet or nothing to send.
     */
    static boolean prepareReports(NetworkTask task, String path, Collection<Long> sessionIds,
                                  EventDatabase database, StartupConfig params, Map<Long, Integer> sent) {
        // Cleared first, so a refusal or failure leaves nothing from an earlier round for trimSent
        // to delete.
        sent.clear();
        if (StringUtils.isEmpty(params.getReportUrl())) {
            return false;
        }
        final JSONArray sessions = new JSONArray();
        try {
            for (Long sessionId : sessionIds) {
                final JSONObject[] reports = rows(database.queryReports(sessionId));
                if (reports.length > 0) {
                    sessions.put(new JSONObject().put("session_id", sessionId)
                            .put("reports", new JSONArray(Arrays.asList(reports))));
                    sent.put(sessionId, reports.length);
                }
            }
            // When no session had rows, sent is empty and false is returned without building a
            // request; for example, two ids with zero reports each.
            return !sent.isEmpty() && prepare(task, path, params, new JSONObject().put("sessions", sessions));
        } catch (Exception e) {
            // Any JSON or compression failure drops the whole batch, so no reports count as sent.
            sent.clear();
            return false;
        }
    }

    /**
     * Removes the sent reports once the server has taken (2xx) or refused (400) them.
     */
    static boolean trimSent(NetworkTask task, EventDatabase database, Map<Long, Integer> sent) {
        // A 3xx, 5xx or other 4xx reply, or a code still at 0, returns false and deletes nothing.
        if (!isAnswered(task)) {
            return false;
        }
        for (Map.Entry<Long, Integer> entry : sent.entrySet()) {
            database.trimReports(entry.getKey(), entry.getValue());
        }
        sent.clear();
        return true;
    }

    static boolean isAnswered(NetworkTask task) {
        // Integer division groups codes by hundreds: 204 / 100 is 2 and passes, and 400 passes by
        // the second test. 404 / 100 is 4, so 404 fails.
        return 2 == task.getResponseCode() / 100 || HttpURLConnection.HTTP_BAD_REQUEST == task.getResponseCode();
    }

    static boolean prepare(NetworkTask task, String path, StartupConfig params, JSONObject body) throws Exception {
        // Each value has null turned into an empty string and is then URL-encoded as UTF-8, so a
        // missing uuid still keeps its key in the URL.
        task.setUrl(params.getReportUrl() + path
                + "?api_key=" + encode(params.getApiKey())
                + "&uuid=" + encode(params.getUuid())
                + "&deviceid=" + encode(params.getDeviceId())
                + "&app_version_name=" + encode(params.getAppVersionName())
                + "&app_build_number=" + encode(params.getBuildId()));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(body.toString().getBytes("UTF-8"));
        // Closing the gzip stream writes its trailer, so the bytes must be read only after close.
        gzip.close();
        task.setPayload(bytes.toByteArray());
        task.setEncoding("gzip");
        return true;
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(StringUtils.nullToEmpty(value), "UTF-8");
    }

    /**
     * Reads and closes the cursor; a null cursor gives no rows.
     */
    static JSONObject[] rows(Cursor cursor) {
        // A null cursor returns before the try, so there is nothing to close.
        if (null == cursor) {
            return new JSONObject[0];
        }
        try {
            final JSONObject[] rows = new JSONObject[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                rows[i] = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    // Only integer, float and string columns are copied; null and blob columns
                    // leave their key out of the row object.
                    switch (cursor.getType(column)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            rows[i].put(cursor.getColumnName(column), cursor.getLong(column));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            rows[i].put(cursor.getColumnName(column), cursor.getDouble(column));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            rows[i].put(cursor.getColumnName(column), cursor.getString(column));
                            break;
                        default:
                            break;
                    }
                }
            }
            return rows;
        } catch (Exception e) {
            // A failure part way returns no rows rather than a partly filled array; the finally
            // still closes the cursor.
            return new JSONObject[0];
        } finally {
            cursor.close();
        }
    }
}
