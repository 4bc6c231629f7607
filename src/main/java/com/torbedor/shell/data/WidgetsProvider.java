/*
 * Keeps widget rows in a single SQLite table and serves them by table URI or by row URI. where()
 * turns a row URI into an _id clause combined with any caller selection, so query, update and
 * delete treat both URI kinds alike; insert accepts only the table URI. Writes notify the URI they
 * were given and query watches its URI, so cursors reload after changes.
 */
package com.torbedor.shell.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.shell.data.WidgetsContract.BaseWidgetInfoContract;

/**
 * Stores the shell's app widgets (see WidgetsContract). An insert honours a given _id; a row URI
 * adds its id to the selection.
 */
public class WidgetsProvider extends ContentProvider {

	private static final int MATCH_TABLE = 1;
	private static final int MATCH_ROW = 2;

	private UriMatcher uriMatcher;
	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The authority depends on the package name, so the matcher is built here rather than
		// statically.
		String authority = WidgetsContract.getAuthority(getContext());
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, BaseWidgetInfoContract.TABLE, MATCH_TABLE);
		// The # wildcard matches only a numeric segment, so a non-numeric last segment falls to
		// NO_MATCH.
		uriMatcher.addURI(authority, BaseWidgetInfoContract.TABLE + "/#", MATCH_ROW);
		// Schema version 1; the database opens lazily on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new SQLiteOpenHelper(getContext(), "widgets.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + BaseWidgetInfoContract.TABLE + " ("
						+ BaseWidgetInfoContract._ID + " INTEGER PRIMARY KEY, "
						+ BaseWidgetInfoContract.APP_WIDGET_ID + " INTEGER, "
						+ BaseWidgetInfoContract.PROFILE_ID + " INTEGER, "
						+ BaseWidgetInfoContract.MIN_WIDTH + " INTEGER, "
						+ BaseWidgetInfoContract.MIN_HEIGHT + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private String where(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case MATCH_TABLE:
			return selection;
		case MATCH_ROW:
			String byId = BaseWidgetInfoContract._ID + "=" + ContentUris.parseId(uri);
			// For example, row 7 with selection profile_id=0 gives _id=7 AND (profile_id=0); the
			// parentheses keep an OR in the selection from escaping the id check.
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = dbHelper.getReadableDatabase().query(BaseWidgetInfoContract.TABLE, projection,
				where(uri, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Any URI that is not a row URI, unknown ones included, gets the dir type.
		String type = uriMatcher.match(uri) == MATCH_ROW ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
		return type + WidgetsContract.getAuthority(getContext()) + "." + BaseWidgetInfoContract.TABLE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != MATCH_TABLE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// With CONFLICT_REPLACE, values carrying an existing _id replace that row instead of
		// failing; without _id the database assigns one.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(BaseWidgetInfoContract.TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 on failure, and then nothing is notified.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(BaseWidgetInfoContract.TABLE, where(uri, selection), selectionArgs);
		// Notifies even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(BaseWidgetInfoContract.TABLE, values, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
