/*
 * Wraps a cursor positioned on a row and reads that row's values by column name, as DataBuilder
 * does when it fills objects.
 */
package com.torbedor.shell.util.orm;

import android.database.Cursor;

/**
 * A read view over the current row of a cursor, by column name.
 */
public class CursorDataAdapter {

	private final Cursor cursor;

	public CursorDataAdapter(Cursor cursor) {
		this.cursor = cursor;
	}

	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	/**
	 * An unknown column name makes getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	public long getLong(String column) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(column));
	}

	public String getString(String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
