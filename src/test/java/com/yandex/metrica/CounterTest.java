/*
 * Tests Counter against a local AnalyticsServer. It covers argument checks on initialization,
 * sessions driven by activity resume and pause and by the keep-alive, storing and uploading events
 * and errors, the startup request that yields a uuid and device id, and passing that device id to
 * other packages' content providers. Counter keeps process-wide static state, so setUp resets it
 * through reflection and tearDown disconnects its service connector. Work runs both on the main
 * looper and on Counter's executor, so tests call settle, or await, which keeps settling until a
 * value is non-null, before asserting.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.yandex.metrica.server.AnalyticsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.yandex.startup.StartupUUIDClient;

@RunWith(RobolectricTestRunner.class)
public class CounterTest {
    /**
     * Given to setApiKey and expected back as the api_key query parameter of each upload.
     */
    static final String KEY = "12345";

    private final Application app = RuntimeEnvironment.getApplication();
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so received() lists only this test's requests.
        server = AnalyticsServer.start();
        // Android binds the declared MetricaService; Robolectric does so only when asked.
        System.setProperty("robolectric.bindRealServices", "true");
        // The process-wide Counter state of an earlier test belongs to an earlier application.
        setStatic(Counter.class, "instance", null);
        // The fields are private and set by name, so renaming them in Counter or EventDatabase
        // breaks setUp at run time.
        setStatic(Counter.class, "flags", new Events.BitFlags());
        setStatic(EventDatabase.class, "instances", new HashMap<String, EventDatabase>());
    }

    @After
    public void tearDown() throws Exception {
        // Unbinding destroys the service, which stops its trackers.
        Object counter = getStatic(Counter.class, "instance");
        // Only tests that created a Counter have a connector to disconnect.
        if (null != counter) {
            ((MetricaServiceConnector) getField(Counter.class, "serviceConnector").get(counter)).disconnect();
            // Lets the unbind and the service's shutdown run before the property is cleared and
            // the server stops.
            settle();
        }
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    @Test
    public void initializeTakesTheKeyAndSettingsAndRefusesBadArguments() throws Exception {
        // Before initialize, there is no shared instance to return.
        assertThrows(IllegalStateException.class, Counter::sharedInstance);
        assertThrows(IllegalArgumentException.class, () -> Counter.initialize(null));
        Counter counter = startCounter();
        assertThrows(IllegalArgumentException.class, () -> counter.setApiKey(""));
        assertThrows(IllegalArgumentException.class, () -> counter.reportEvent((String) null));

        counter.reportEvent("launch");
        // Waits until at least two reports have reached the server; find picks the first report of
        // type 1, which carries the event name.
        assertEquals("launch", find(awaitUploaded(counter, 2), 1).getString("name"));
        AnalyticsServer.Request upload = server.received("/events").get(0);
        assertEquals(KEY, upload.query.get("api_key"));
        assertEquals("2.0.24", upload.query.get("app_version_name"));
        assertEquals("20024", upload.query.get("app_build_number"));
    }

    @Test
    public void activitiesStartKeepAliveAndEndSessions() throws Exception {
        Counter counter = startCounter();
        // Robolectric only creates the activity, so resume and pause are reported to Counter by
        // hand.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        counter.onResumeActivity(activity);
        settle();
        counter.onPauseActivity(activity);
        settle();
        // A resume within the timeout continues the session and is not reported.
        counter.onResumeActivity(activity);
        settle();
        counter.onPauseActivity(activity);
        settle();
        // A resume after the timeout starts a new one.
        setSleepStart(System.currentTimeMillis() / 1000 - 11);
        counter.onResumeActivity(activity);
        settle();
        // While resumed, the keep-alive every 5 s stores the session as alive now.
        setSleepStart(System.currentTimeMillis() / 1000 - 11);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertTrue(System.currentTimeMillis() / 1000 - sessionPreferences().getLong(sleepStartKey(), 0) <= 1);
        counter.onPauseActivity(activity);
        settle();

        List<JSONObject> reports = awaitUploaded(counter, 4);
        // The string lists type and number of each report in upload order. The first and third
        // reports share a session id, and the fourth's id is not smaller than the first.
        assertEquals("[0 #0, 2 #1, 7 #2, 2 #1]", describe(reports));
        long firstSession = reports.get(0).getLong("session_id");
        assertEquals(firstSession, reports.get(2).getLong("session_id"));
        assertTrue(reports.get(3).getLong("session_id") >= firstSession);
    }

    @Test
    public void eventsAndErrorsAreStoredThenSentToTheReportHost() throws Exception {
        Counter counter = startCounter();
        // The name is stored as the report name, and the throwable is rendered into the value,
        // which starts with its class name.
        counter.reportError("signal 11 (SIGSEGV)", new Exception());
        counter.reportEvent("search");
        // Before any activity the events are kept outside a session, after the background init.
        List<JSONObject> reports = awaitUploaded(counter, 3);
        JSONObject error = find(reports, 5);
        assertEquals("signal 11 (SIGSEGV)", error.getString("name"));
        assertTrue(error.getString("value").startsWith("java.lang.Exception"));
        // With no activity yet, the error report is filed under session id -2.
        assertEquals(-2, error.getLong("session_id"));
        assertEquals("search", find(reports, 1).getString("name"));
        assertEquals(0, find(reports, 0).getInt("number"));
        // After upload the local reports table is expected to drain; await only returns once the
        // count is 0.
        await(() -> storedReports() == 0 ? true : null);
    }

    @Test
    public void startupStoresTheUuidTheStartupClientReads() throws Exception {
        startCounter();
        final String[] identifiers = new String[2];
        // Counter holds the callback weakly.
        IIdentifierCallback callback = new IIdentifierCallback() {
            @Override
            public void onReceive(String uuid, String deviceId) {
                identifiers[0] = uuid;
                identifiers[1] = deviceId;
            }
        };
        // The startup exchange runs asynchronously, so the identifiers are awaited rather than
        // read straight away.
        com.torbedor.shell.util.StartupUtil.callStartupProtocol(app, callback);
        await(() -> identifiers[0]);
        assertNotNull(callback);

        AnalyticsServer.Request startup = server.received("/analytics/startup").get(0);
        assertEquals("android", startup.query.get("app_platform"));
        // Both identifiers must equal the elements of the server's XML reply, and the uuid must
        // also be saved where StartupUUIDClient reads it.
        assertEquals(tag(startup.reply, "uuid"), identifiers[0]);
        assertEquals(tag(startup.reply, "device_id"), identifiers[1]);
        assertEquals(identifiers[0], StartupUUIDClient.readUuidFromPreferences(app));
    }

    @Test
    public void startupDeviceIdIsSyncedThroughTheContentProvider() throws Exception {
        startCounter();
        // The app's own provider URI is built from the template and the package name, and polled
        // until the startup device id appears.
        Uri own = Uri.parse(String.format(MetricaContentProvider.URI_TEMPLATE, app.getPackageName()));
        String deviceId = await(() -> deviceId(app.getContentResolver().query(own, null, null, null, null)));
        assertEquals(tag(server.received("/analytics/startup").get(0).reply, "device_id"), deviceId);

        // A package this app installs gets the device id in its own provider.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        Shadows.shadowOf(app.getPackageManager()).installPackage(other);
        // Makes this app the installer of the other package, which is the case in which Counter's
        // handler pushes the device id to that package's provider.
        app.getPackageManager().setInstallerPackageName("com.example.other", app.getPackageName());
        OtherProvider provider = Robolectric.setupContentProvider(OtherProvider.class, "com.example.other.MetricaContentProvider");
        // Robolectric leaves the data scheme out of manifest filters, so the system broadcast is handed over here.
        new MetricaEventHandler().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        assertEquals(deviceId, provider.deviceId);
    }

    /** Stands for the provider of another app. */
    public static class OtherProvider extends ContentProvider {
        /**
         * Set by update from the DEVICE_ID value; the other operations do nothing.
         */
        String deviceId;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            deviceId = values.getAsString("DEVICE_ID");
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Gives null when the cursor has no row, so await keeps polling, and closes the cursor in both
     * cases.
     */
    private static String deviceId(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("DEVICE_ID")) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The preferences file, keyed by the package name, where the test reads and writes the session
     * sleep start in seconds.
     */
    private SharedPreferences sessionPreferences() {
        return app.getSharedPreferences(app.getPackageName() + "_boundentrypreferences", 0);
    }

    private String sleepStartKey() {
        return "SESSION_SLEEP_START_" + app.getPackageName();
    }

    private void setSleepStart(long seconds) {
        // commit writes synchronously, so the value is in place before the next resume or
        // keep-alive reads it.
        sessionPreferences().edit().putLong(sleepStartKey(), seconds).commit();
    }

    private int storedReports() {
        // Opens Counter's database file read-only, by its package-based name, and counts the rows
        // of the reports table.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                app.getDatabasePath("db_metrica_" + app.getPackageName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) DatabaseUtils.queryNumEntries(database, "reports");
        } finally {
            database.close();
        }
    }

    /** Sends the buffer until the server holds count reports. */
    private List<JSONObject> awaitUploaded(Counter counter, int count) throws Exception {
        // Each poll that falls short asks Counter to send its buffer and sleeps 200 ms. The
        // dispatch period is a day, so without this nothing would upload in time.
        return await(() -> {
            List<JSONObject> reports = uploadedReports(server);
            if (reports.size() >= count) {
                return reports;
            }
            counter.sendEventsBuffer();
            Thread.sleep(200);
            return null;
        });
    }

    /** The reports of the uploads to /report and /events, in the order received, each with its session_id. */
    static List<JSONObject> uploadedReports(AnalyticsServer server) throws Exception {
        // Each upload body holds a sessions array, and each session a reports array. The session's
        // id is copied into every report, so callers can compare sessions per report.
        List<JSONObject> reports = new ArrayList<JSONObject>();
        for (AnalyticsServer.Request upload : server.received("/report", "/events")) {
            JSONArray sessions = new JSONObject(upload.body).getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                JSONArray rows = sessions.getJSONObject(i).getJSONArray("reports");
                for (int j = 0; j < rows.length(); j++) {
                    reports.add(rows.getJSONObject(j).put("session_id", sessions.getJSONObject(i).getLong("session_id")));
                }
            }
        }
        return reports;
    }

    /**
     * Returns the first report of the given type in upload order, or fails showing the whole list.
     */
    private static JSONObject find(List<JSONObject> reports, int type) throws Exception {
        for (JSONObject report : reports) {
            if (report.getInt("type") == type) {
                return report;
            }
        }
        throw new AssertionError("no report of type " + type + " in " + reports);
    }

    /** "type #number" of each report. */
    static String describe(List<JSONObject> reports) throws Exception {
        List<String> result = new ArrayList<String>();
        for (JSONObject report : reports) {
            // For example, a report of type 2 with number 1 gives "2 #1".
            result.add(report.getInt("type") + " #" + report.getInt("number"));
        }
        return result.toString();
    }

    private Counter startCounter() throws Exception {
        Counter.initialize(app);
        Counter counter = Counter.sharedInstance();
        counter.setApiKey(KEY);
        // Ten seconds is below the 11 s offsets the session test uses to simulate a timeout.
        counter.setSessionTimeout(10);
        counter.setMaxReportsCount(100);
        // A day-long period keeps periodic uploads out of the way, so uploads happen only when
        // awaitUploaded asks for them.
        counter.setDispatchPeriod(24 * 60 * 60);
        counter.setCustomHostUrl(server.getUrl());
        // Runs the initialization that the setters and initialize queued before any test asserts.
        settle();
        return counter;
    }

    /** Runs what the main looper and then Counter's executor have queued. */
    private static void settle() throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((ExecutorService) getStatic(Counter.class, "executor")).submit(() -> { }).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Callable<T> value) throws Exception {
        // Polls every 50 ms for up to 20 s, settling before each try. A null result means not
        // ready yet, and fail throws, so the final return is never reached.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            settle();
            T result = value.call();
            if (null != result) {
                return result;
            }
        }
        fail("timed out");
        return null;
    }

    private static String tag(String xml, String name) {
        // The non-greedy match takes the text of the first element with that name; a missing
        // element fails with the whole XML as message.
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        assertTrue(xml, matcher.find());
        return matcher.group(1);
    }

    static Field getField(Class<?> type, String name) throws Exception {
        // setAccessible lets the tests read and replace private fields of Counter and
        // EventDatabase, static and instance alike.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return getField(type, name).get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        getField(type, name).set(null, value);
    }
}
