/*
 * Keeps every row in an in-memory SQLite database with raw_contacts, data, groups and
 * aggregation_exceptions tables. Views add the contact and account columns that reads expect.
 * table() and where() turn each URI into a table and selection: reads of data and raw contacts go
 * through the views, writes go to the base tables. query serves the special paths first and falls
 * through to a generic query. Every insert, update and delete notifies observers on the URI it was
 * given, which is what makes the service send deltas in the tests.
 */
package com.norvolin.contacts2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test data: an in-memory contacts provider that answers the ContactsContract URIs the service
 * and the adapter use (contacts, raw contacts, data, groups, aggregation exceptions, suggestions,
 * phone lookup, lookup keys and complete_name) and takes raw contacts, data rows and groups from
 * the tests. Each raw contact is its own contact; a data row's version goes up on every update;
 * a trailing id in a URI narrows the selection to that row.
 */
public class FakeContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // With a null path the database lives only in memory, so each provider instance starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " data_set TEXT, display_name TEXT, lookup TEXT, starred INTEGER DEFAULT 0,"
                + " photo_id INTEGER DEFAULT 0, custom_ringtone TEXT, name_verified INTEGER DEFAULT 0,"
                + " indicate_phone_or_sim_contact INTEGER)");
        // Aliasing _id as contact_id and name_raw_contact_id makes each raw contact stand for its
        // own contact.
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id, _id AS name_raw_contact_id FROM raw_contacts");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " mimetype TEXT, data_version INTEGER DEFAULT 1, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0");
        // data1 to data15 have no declared type, so they keep values as given.
        for (int i = 1; i <= 15; i++)
            data.append(", data").append(i);
        db.execSQL(data.append(")").toString());
        // Joins the raw contact's name, lookup, starred and account columns onto every data row,
        // so data queries can filter and read them.
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id,"
                + " raw_contact_id AS name_raw_contact_id, display_name, lookup, starred, photo_id, custom_ringtone,"
                + " account_name, account_type, data_set FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, data_set TEXT,"
                + " title TEXT, group_visible INTEGER DEFAULT 1, system_id TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE aggregation_exceptions (type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER,"
                + " PRIMARY KEY (raw_contact_id1, raw_contact_id2))");
        return true;
    }

    /**
     * The first path segment names the table, and contacts maps to raw_contacts. For example, a
     * read of contacts/5 goes to view_raw_contacts, while a write to data goes to the data table.
     */
    private static String table(Uri uri, boolean read) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts"))
            table = "raw_contacts";
        return read && (table.equals("data") || table.equals("raw_contacts")) ? "view_" + table : table;
    }

    /**
     * A second path segment must be a number, or parseLong throws. For data/7 with "mimetype=?"
     * the result is "(mimetype=?) AND _id = 7".
     */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2)
            return selection;
        String id = "_id = " + Long.parseLong(segments.get(1));
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> segments = uri.getPathSegments();
        switch (segments.get(0)) {
        case "complete_name":
            return completeName(uri, projection);
        case "phone_lookup":
            return phoneLookup(segments.get(1));
        }
        // A contacts/lookup/key URI is matched on the lookup column and ignores the caller's
        // selection.
        if (segments.size() > 2 && segments.get(1).equals("lookup"))
            return db.query("view_raw_contacts", projection, "lookup = ?", new String[] {segments.get(2)}, null, null, null);
        // Suggestions for a contact are the other raw contacts with the same display name, ordered
        // by _id and capped by the limit parameter.
        if (segments.size() > 2 && segments.get(2).equals(ContactsContract.Contacts.AggregationSuggestions.CONTENT_DIRECTORY)) {
            String id = String.valueOf(Long.parseLong(segments.get(1)));
            return db.query("view_raw_contacts", projection, "(" + selection + ") AND _id != " + id
                    + " AND display_name = (SELECT display_name FROM raw_contacts WHERE _id = " + id + ")",
                    args, null, null, "_id", uri.getQueryParameter("limit"));
        }
        return db.query(table(uri, true), projection, where(uri, selection), args, null, null, order);
    }

    /** The contact lookup keys of the phone rows whose number matches. */
    private Cursor phoneLookup(String number) {
        MatrixCursor result = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.LOOKUP_KEY});
        try (Cursor c = db.rawQuery("SELECT lookup, data1 FROM view_data WHERE mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                // PhoneNumberUtils.compare matches loosely, so formatting differences still match,
                // and every matching row adds its own key.
                if (PhoneNumberUtils.compare(number, c.getString(1)))
                    result.addRow(new Object[] {c.getString(0)});
            }
        }
        return result;
    }

    /**
     * Splits DATA1 into given, middle and family names at the spaces, or joins the given parts
     * (DATA4 prefix, DATA2 given, DATA5 middle, DATA3 family, DATA6 suffix) into DATA1.
     */
    private static Cursor completeName(Uri uri, String[] projection) {
        // Slots 1 to 6 hold data1 to data6 and slot 0 is unused. "Ann Beth Lee" gives data2 Ann,
        // data5 Beth and data3 Lee; "Ann" alone gives only data2.
        String[] row = new String[7];
        String display = uri.getQueryParameter("data1");
        if (display != null) {
            String[] words = display.trim().split("\\s+");
            row[2] = words[0];
            if (words.length > 1) {
                row[3] = words[words.length - 1];
                String middle = TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1));
                row[5] = middle.isEmpty() ? null : middle;
            }
            row[1] = display;
        } else {
            List<String> parts = new ArrayList<String>();
            for (String column : new String[] {"data4", "data2", "data5", "data3", "data6"}) {
                if (uri.getQueryParameter(column) != null)
                    parts.add(uri.getQueryParameter(column));
            }
            // Parts are joined in prefix, given, middle, family, suffix order: data2=Ann and
            // data3=Lee give "Ann Lee".
            row[1] = TextUtils.join(" ", parts);
        }
        MatrixCursor result = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            values[i] = row[Integer.parseInt(projection[i].substring(4))];
        result.addRow(values);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises an SQLException when the insert fails instead of returning -1.
        long id = db.insertOrThrow(table(uri, false), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri, false);
        selection = where(uri, selection);
        int count;
        if (table.equals("aggregation_exceptions")) {
            // Rows here are upserted on (raw_contact_id1, raw_contact_id2) and the selection is
            // ignored, so repeated updates for the same pair replace the row.
            count = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0 ? 1 : 0;
        } else {
            if (table.equals("data"))
                db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE " + (selection == null ? "1" : selection), args == null ? new String[0] : args);
            count = db.update(table, values, selection, args);
        }
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri, false), where(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
