package com.yandex.metrica;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class MetricaContentProvider extends ContentProvider {
    /**
     * The simple class name is used as the authority suffix after a package name.
     */
    public static final String providerName;
    public static final String URI_TEMPLATE;
    /**
     * These are static, so one matcher and one flag serve every instance in the process; lock
     * guards them and is the monitor that waitForInit sleeps on.
     */
    private static UriMatcher uriMatcher;
    private static Object lock = new Object();
    private static boolean initialized = false;
    private SQLiteOpenHelper dbHelper;

    static {
        providerName = MetricaContentProvider.class.getSimpleName();
        URI_TEMPLATE = "content://%s."+providerName+"/DEVICE_ID";
    }

    public boolean onCreate() {
        // Version 1 with an empty onUpgrade; the table is created when the database file is first
        // opened.
        dbHelper = new SQLiteOpenHelper(getContext(), "metrica_data.db", null, 1) {

            @Override
            public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
            }

            @Override
            public void onCreate(SQLiteDatabase sqlitedatabase) {
                sqlitedatabase.execSQL("create table device_id_info(_id integer primary key autoincrement, DEVICE_ID text)");
            }
        };
        // The outer check skips the lock on later calls, and the inner check stops two racing
        // instances from both building the matcher.
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    String providerAuthorities = getContext().getPackageName() + "."
                            + providerName;
                    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                    // Code 0 is the only registered match, and query and update switch on it.
                    uriMatcher.addURI(providerAuthorities, "DEVICE_ID", 0);
                    initialized = true;
                    // Wakes any query or update parked in waitForInit.
                    lock.notifyAll();
                }
            }
        }
        return false;
    }

    // Blocks until onCreate has set up the URI matcher.
    private static void waitForInit() {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    try {
                        // Waits once, without a loop; an InterruptedException is ignored and the
                        // method returns.
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder) {
        Cursor deviceIdInfo = null;
        MetricaContentProvider.waitForInit();

        // Any URI other than the DEVICE_ID path falls through, and null is returned.
        switch (uriMatcher.match(uri)) {
            case 0:
                // Returns all rows; update only ever writes _id 1, so readers take the first row.
                deviceIdInfo = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM device_id_info",
                        null);
                break;
            default:
                break;
        }
        return deviceIdInfo;
    }

    public Uri insert(Uri uri, ContentValues contentvalues) {
        // Values enter the table only through update.
        return null;
    }

    public int delete(Uri uri, String selection, String selectionArgs[]) {
        return 0;
    }

    public int update(Uri uri, ContentValues contentvalues, String selection, String selectionArgs[]) {
        waitForInit();
        switch (uriMatcher.match(uri)) {
            case 0:
                // If the key is absent, getAsString yields null and that is what gets written.
                String deviceId = contentvalues.getAsString("DEVICE_ID");
                // One row, written whether or not it exists yet.
                dbHelper.getWritableDatabase().execSQL(
                        "INSERT OR REPLACE INTO device_id_info (_id, DEVICE_ID) VALUES (1, ?)", new Object[] { deviceId });
                break;
        }
        // Reports 0 rows changed whether or not a write happened.
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

}
