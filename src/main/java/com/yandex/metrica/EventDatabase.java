/*
 * Stores sessions and reports in a per-name SQLite database, with a two-stage write path.
 * prepareSession and queueReport only build ContentValues and put them in an in-memory queue under
 * queueLock, then wake the worker thread if it is parked. The worker drains that queue, writes it
 * through insertSession and insertReports, then calls the flush listener. The query methods and
 * the direct writes (delete, trim, location update) go straight to the database under a read/write
 * lock, so queries can overlap but each write runs alone. Database errors in these methods are
 * caught and become a null result or a silent return.
 */
package com.yandex.metrica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One SQLite helper per session name, stored in the file "db_metrica_<sessionName>". Each
 * instance owns a worker thread that moves queued sessions and reports into the database.
 */
class EventDatabase extends SQLiteOpenHelper {
    private static final String TAG = EventDatabase.class.getSimpleName();
    /**
     * Keyed by session name. It is read and written only inside the synchronized getInstance.
     */
    private static Map<String, EventDatabase> instances = new HashMap();

    private final Context context;
    private DatabaseWorker worker;
    /**
     * Reports waiting for the worker; guarded by queueLock and emptied by each worker pass.
     */
    private List<ContentValues> pendingReports;
    /**
     * A single slot: a second prepareSession before the worker runs replaces the first session,
     * which is then never written.
     */
    private ContentValues pendingSession;
    /**
     * Called after every worker pass, including passes that wrote nothing, such as the last pass
     * after close().
     */
    private FlushListener listener;
    /**
     * Read by prepareSession and updateSessionLocation to choose between device and manual
     * coordinates.
     */
    private CounterConfiguration configuration;

    /**
     * Queries take the read lock and database writes take the write lock, so a write excludes
     * other writes and any running query. The lock covers only the query call, not the caller's
     * later reads from the returned cursor.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = this.lock.readLock();
    private final Lock writeLock = this.lock.writeLock();
    /**
     * Guards pendingSession and pendingReports. The worker also holds it while writing a batch, so
     * producers block until a flush ends.
     */
    private final Object queueLock = new Object();

    private EventDatabase(String sessionName, Context context, FlushListener listener, CounterConfiguration configuration) {
        // Version 5: opening a file created with a lower version runs onUpgrade, which drops both
        // tables.
        super(context.getApplicationContext(), "db_metrica_" + sessionName, null, 5);
        // The worker starts here, before context is assigned; its writes open the database through
        // the application context passed to super, not through this field.
        configure(sessionName, listener, configuration);
        this.context = context;
    }

    /**
     * A repeat call for a known key reconfigures the cached instance. That replaces the listener
     * and configuration, keeps the pending reports and replaces the worker thread with a new one.
     */
    static synchronized EventDatabase getInstance(String sessionName, Context context, FlushListener listener, CounterConfiguration configuration) {
        EventDatabase instance = instances.get(sessionName);
        if (null == instance) {
            instance = new EventDatabase(sessionName, context, listener, configuration);
            instances.put(sessionName, instance);
        } else {
            instance.configure(sessionName, listener, configuration);
        }
        return instance;
    }

    private void configure(String sessionName, FlushListener listener, CounterConfiguration configuration) {
        // Stops the worker of an earlier configure, if any.
        close();
        this.listener = listener;
        if (null == this.pendingReports) {
            this.pendingReports = new ArrayList(3);
        }
        this.configuration = configuration;

        // The old worker may still be making its last pass when this one starts; both drain the
        // same queue, and queueLock keeps their passes from overlapping.
        this.worker = new DatabaseWorker();
        this.worker.setName("DatabaseWorker_" + sessionName);
        this.worker.start();
    }

    /**
     * Builds the session row and hands it to the worker; no database work happens on the calling
     * thread. start_time is in whole seconds, so 1234567 ms becomes 1234.
     */
    void prepareSession(long sessionId) {
        ContentValues session = new ContentValues();
        session.put("id", sessionId);
        session.put("start_time", System.currentTimeMillis() / 1000L);

        // Device location wins when enabled, even with no fix, in which case lat and lon are left
        // out. Manual coordinates are used only when device location is off and both of them are
        // set.
        if (configuration.isDeviceLocationEnabled()) {
            Location location = DeviceInfo.getLocation(context);
            if (null != location) {
                session.put("lat", location.getLatitude());
                session.put("lon", location.getLongitude());
            }
        } else if ((null != configuration.getManualLatitude()) && (null != configuration.getManualLongitude())) {
            session.put("lat", configuration.getManualLatitude());
            session.put("lon", configuration.getManualLongitude());
        }

        DeviceInfo.NetworkInfo netInfo = DeviceInfo.getNetworkInfo(context);
        if (null != netInfo) {
            if (null != netInfo.connectionType) {
                session.put("connection_type", netInfo.connectionType);
            }
            if (null != netInfo.networkType) {
                session.put("network_type", netInfo.networkType);
            }
        }

        DeviceInfo.CellInfo cellInfo = DeviceInfo.getCellInfo(context);
        if (null != cellInfo) {
            if (null != cellInfo.countryCode) {
                session.put("country_code", cellInfo.countryCode);
            }
            if (null != cellInfo.operatorId) {
                session.put("operator_id", cellInfo.operatorId);
            }
            // A cell id or lac of -1 is treated as absent, and the column stays null.
            if ((null != cellInfo.cellId) && (-1 != cellInfo.cellId.intValue())) {
                session.put("cell_id", cellInfo.cellId);
            }
            if ((null != cellInfo.lac) && (-1 != cellInfo.lac.intValue())) {
                session.put("lac", cellInfo.lac);
            }
        }

        synchronized (this.queueLock) {
            this.pendingSession = session;
        }

        // Only a worker parked in wait() needs a wake-up. A running worker picks up the queue on
        // its next pass. The worker checks the queue and parks under its own lock, so a check
        // made under that lock cannot fall between the two.
        synchronized (this.worker) {
            if (this.worker.isWaiting()) {
                this.worker.notifyAll();
            }
        }
    }

    void queueReport(String reportName, int reportNumber, int eventType, String reportValue, long reportTime, long sessionId) {
        ContentValues report = new ContentValues(5);
        report.put("name", reportName);
        report.put("value", reportValue);
        report.put("number", reportNumber);
        report.put("type", eventType);
        report.put("time", reportTime);
        // session_id links the report to a sessions row by id; the reports column has TEXT
        // affinity, so SQLite stores the number as text, which matches the string argument
        // queryReports passes.
        report.put("session_id", sessionId);

        synchronized (this.queueLock) {
            this.pendingReports.add(report);
        }

        synchronized (this.worker) {
            if (this.worker.isWaiting()) {
                this.worker.notifyAll();
            }
        }
    }

    /**
     * Removes every sessions row with this id; the table has no key, so there may be more than
     * one. Reports with this session_id are left in place, and failures return normally.
     */
    void deleteSession(long sessionId) {
        this.writeLock.lock();
        try {
            SQLiteDatabase database = getWritableDatabase();
            String deleteCriteria = String.format(Locale.US, "%s = ?", "id");
            String[] sessionValues = {Long.toString(sessionId)};
            database.delete("sessions", deleteCriteria, sessionValues);

            return;
        } catch (Exception e) {
            return;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Deletes the oldest maxReports reports of one session, by ascending id. The subquery finds
     * the id at 0-based offset maxReports - 1, and every report of the session with an id up to it
     * goes: with ids 10, 11, 12, 13 and maxReports 2, the offset is 1, the id found is 11, and 10
     * and 11 are deleted. With fewer rows than maxReports the subquery yields NULL and nothing is
     * deleted; zero or a negative count does nothing.
     */
    void trimReports(long sessionId, int maxReports) throws SQLiteException {
        if (0 < maxReports) {
            this.writeLock.lock();
            try {
                SQLiteDatabase database = getWritableDatabase();
                String deleteCriteria = String.format(Locale.US, "%s = %s AND %s <= ( SELECT %s FROM %s WHERE %s = %s ORDER BY %s ASC LIMIT %s, 1)", "session_id", Long.toString(sessionId), "id", "id", "reports", "session_id", Long.toString(sessionId), "id", Integer.toString(maxReports - 1));
                database.delete("reports", deleteCriteria, null);

                return;
            } catch (Exception e) {
                return;
            } finally {
                this.writeLock.unlock();
            }
        }
    }

    /**
     * Returns every sessions row, or null on any error; the caller closes the cursor.
     */
    Cursor querySessions() {
        this.readLock.lock();
        try {
            SQLiteDatabase database = getReadableDatabase();
            return database.query("sessions", null, null, null, null, null, null, null);
        } catch (Exception ignored) {
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Can return several rows, because sessions.id is not a key.
     */
    Cursor querySession(long sessionId) {
        this.readLock.lock();
        try {
            SQLiteDatabase database = getReadableDatabase();
            String querySelection = "id = ?";
            String[] selectionArgs = {Long.toString(sessionId)};
            return database.query("sessions", null, querySelection, selectionArgs, null, null, null, null);
        } catch (Exception ignored) {
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Rows come in no guaranteed order, since no ORDER BY is given; null on error.
     */
    Cursor queryReports(long sessionId) throws SQLiteException {
        this.readLock.lock();
        try {
            SQLiteDatabase database = getReadableDatabase();
            String querySelection = "session_id = ?";
            String[] selectionArgs = {Long.toString(sessionId)};
            return database.query("reports", null, querySelection, selectionArgs, null, null, null, null);
        } catch (Exception ignored) {
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * The session ids that have stored reports, in the order of their first report. The caller
     * must close the cursor, and gets null on any error.
     */
    Cursor queryReportSessions() {
        this.readLock.lock();
        try {
            SQLiteDatabase database = getReadableDatabase();
            return database.rawQuery("SELECT session_id FROM reports GROUP BY session_id ORDER BY MIN(id)", null);
        } catch (Exception ignored) {
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * A null session, as on any pass with nothing pending, returns without touching the database.
     * A failed insert ends the call silently.
     */
    void insertSession(ContentValues session) {
        if (null != session) {
            this.writeLock.lock();
            try {
                SQLiteDatabase database = getWritableDatabase();
                database.insertOrThrow("sessions", null, session);
                return;
            } catch (Exception ignored) {
                return;
            } finally {
                this.writeLock.unlock();
            }
        }
    }


    /**
     * Writes the whole batch in one transaction. If any insert throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every row of the batch.
     */
    void insertReports(List<ContentValues> reports) {
        if ((null == reports) || (reports.isEmpty())) {
            return;
        }

        this.writeLock.lock();
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();


            for (ContentValues report : reports) {
                database.insertOrThrow("reports", null, report);
            }

            database.setTransactionSuccessful();
            return;
        } catch (Exception ignored) {
            return;
        } finally {
            // The nested finally releases the write lock even if ending the transaction fails.
            try {
                endTransactionSafely(database);
            } finally {
                this.writeLock.unlock();
            }
        }
    }

    /**
     * Overwrites lat and lon of a stored session with the manual coordinates, under the same
     * condition in which prepareSession uses them: a configuration is present, device location is
     * off, and both values are set.
     */
    void updateSessionLocation(long sessionId) throws SQLiteException {
        if ((null == this.configuration)
                || (this.configuration.isDeviceLocationEnabled())
                || (null == this.configuration.getManualLongitude())
                || (null == this.configuration.getManualLatitude())) {
            return;
        }

        // Double.toString always writes a dot as the decimal separator, so the literals stay valid
        // SQL in any locale.
        double manualLatitude = this.configuration.getManualLatitude();
        double manualLongitude = this.configuration.getManualLongitude();
        this.writeLock.lock();
        try {
            SQLiteDatabase database = getWritableDatabase();
            String sessionLatLon = String.format(Locale.US, "UPDATE sessions SET lat = %s, lon = %s WHERE id = %s", Double.toString(manualLatitude), Double.toString(manualLongitude), Double.toString(sessionId));
            database.execSQL(sessionLatLon);
            return;
        } catch (Exception ignored) {
            return;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Only stops the worker. It clears running and interrupts the thread, so a worker parked in
     * wait() wakes, makes one last pass over the queue, and exits.
     */
    @Override
    public synchronized void close() {
        if (null != this.worker) {
            this.worker.destroy();
            this.worker.interrupt();
        }
    }

    /**
     * reports.id is INTEGER PRIMARY KEY, so SQLite assigns ascending ids, which trimReports and
     * queryReportSessions use as age order. sessions has no key, so duplicate ids can exist.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS reports (id INTEGER PRIMARY KEY,name TEXT,value TEXT,number INTEGER,type INTEGER,time INTEGER,session_id TEXT )");
        database.execSQL("CREATE TABLE IF NOT EXISTS sessions (id INTEGER,start_time INTEGER,lat REAL,lon REAL,connection_type INTEGER,network_type TEXT,country_code INTEGER,operator_id INTEGER,cell_id INTEGER,lac INTEGER,signal_strength INTEGER )");
    }

    /**
     * Any version change discards all stored sessions and reports and recreates empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS reports");
        database.execSQL("DROP TABLE IF EXISTS sessions");
        onCreate(database);
    }

    /**
     * database is null when getWritableDatabase threw before the transaction began. Exceptions
     * from endTransaction are dropped, so the caller's finally still reaches unlock.
     */
    private static void endTransactionSafely(SQLiteDatabase database) {
        if (null != database) {
            try {
                database.endTransaction();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Notified by the worker after each pass, on the worker thread.
     */
    public interface FlushListener {
        void onFlushed();
    }

    /**
     * Unlike getInstance, this swaps the configuration without restarting the worker; the next
     * prepareSession or updateSessionLocation reads the new value.
     */
    void setConfiguration(CounterConfiguration configuration) {
        this.configuration = configuration;
    }

    // Background thread that writes queued sessions and reports to the database.
    private class DatabaseWorker extends Thread {
        /**
         * True only while parked in wait(); producers read it under the worker's monitor to decide
         * whether to notify.
         */
        private boolean waiting = false;
        /**
         * Accessed only through the synchronized isRunning, start and destroy.
         */
        private boolean running = false;

        /**
         * A reused snapshot of pendingReports for one pass, so the shared list can be cleared at
         * once.
         */
        private final List<ContentValues> batch = new ArrayList();

        public DatabaseWorker() {
        }

        @Override
        public void run() {
            while (isRunning()) {
                try {
                    // The emptiness check and wait() share this monitor with the producers'
                    // notify, so a notify cannot slip between them. Because this is an if and not
                    // a loop, any wake-up, including an interrupt, leads to a full pass, which may
                    // find nothing to write.
                    synchronized (this) {
                        if ((null == EventDatabase.this.pendingSession) && (EventDatabase.this.pendingReports.isEmpty())) {
                            this.waiting = true;
                            wait();
                            this.waiting = false;
                        }
                    }
                } catch (Exception ignored) {
                }
                // The whole drain and write runs under queueLock, so the pending session is
                // inserted before the reports taken with it, and producers wait until the pass
                // ends.
                synchronized (EventDatabase.this.queueLock) {
                    this.batch.clear();
                    this.batch.addAll(EventDatabase.this.pendingReports);
                    EventDatabase.this.pendingReports.clear();
                    EventDatabase.this.insertSession(EventDatabase.this.pendingSession);
                    EventDatabase.this.insertReports(this.batch);
                    EventDatabase.this.pendingSession = null;
                }

                // Runs outside queueLock, so a listener that queues more work does not wait on
                // this pass.
                if (null != EventDatabase.this.listener) {
                    EventDatabase.this.listener.onFlushed();
                }
            }
        }

        public boolean isWaiting() {
            return this.waiting;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        /**
         * running is set before the thread starts, so the first isRunning check in run() sees
         * true.
         */
        @Override
        public synchronized void start() {
            this.running = true;
            super.start();
        }

        /**
         * Overrides Thread.destroy, but only clears running; the loop exits after its current
         * pass.
         */
        public synchronized void destroy() {
            this.running = false;
        }
    }
}
