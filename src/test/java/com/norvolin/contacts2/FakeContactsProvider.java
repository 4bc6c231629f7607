package com.norvolin.contacts2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test data: an in-memory contacts provider that answers the ContactsContract URIs the service
 * reads (data, groups) and takes raw contacts, data rows and groups from the tests. Each raw
 * contact is its own contact; a data row's version goes up on every update.
 */
public class FakeContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " data_set TEXT, display_name TEXT, lookup TEXT, starred INTEGER DEFAULT 0,"
                + " photo_id INTEGER DEFAULT 0, custom_ringtone TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " mimetype TEXT, data_version INTEGER DEFAULT 1, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++)
            data.append(", data").append(i);
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id,"
                + " raw_contact_id AS name_raw_contact_id, display_name, lookup, starred, photo_id, custom_ringtone,"
                + " account_name, account_type, data_set FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, data_set TEXT,"
                + " title TEXT, group_visible INTEGER DEFAULT 1, system_id TEXT, deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static String table(Uri uri, boolean read) {
        String table = uri.getPathSegments().get(0);
        return read && table.equals("data") ? "view_data" : table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri, true), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri, false), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (table(uri, false).equals("data"))
            db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE " + selection, args);
        int count = db.update(table(uri, false), values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri, false), selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
