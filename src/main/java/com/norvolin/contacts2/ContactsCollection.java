/*
 * Contacts collection that snapshots the contacts query described by a ContactsConfig, which also
 * supplies the collection number and file name. parseData reads a stored snapshot back and yields
 * null on any error. loadData runs the configured query against the content resolver and builds a
 * fresh ContactsDataTree from the cursor. Each load takes a new query number from the counter
 * shared through ContactsService2.
 */
package com.norvolin.contacts2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.os.SystemClock;

import com.norvolin.contacts2.datatree.ContactsConfig;
import com.norvolin.contacts2.datatree.ContactsDataTree;
import com.norvolin.contacts2.datatree.DataCollection;

import java.io.DataInputStream;
import java.util.Arrays;

public class ContactsCollection extends DataCollection<ContactsDataTree> {
	public static final int MAGIC	= 0xC0111AC1;	// -1072620863
	
	public static final int VERSION_1	= 1;
	public static final int VERSION_2	= 2;
	public static final int VERSION_3	= 3;
	public static final int VERSION_4	= 4;
	public static final int VERSION_5	= 5;
	public static final int VERSION_6	= 6;
	public static final int VERSION_7	= 7;
	public static final int VERSION_8	= 8;
	public static final int VERSION_9	= 9;
	public static final int VERSION_10	= 10;
	public static final int VERSION_11	= 11;
	public static final int VERSION_12	= 12;
	public static final int VERSION_13	= 13;
	public static final int VERSION_14	= 14;
	public static final int VERSION_15	= 15;
	public static final int VERSION_16	= 16;
	
	public static final int	g_CurrentVersion	= VERSION_16;
	
	private final ContactsConfig config;
	private final ContentResolver contentResolver;

	
	/**
	 * The resolver from context is used again for queries in loadData.
	 */
	public ContactsCollection(Context context, ContactsConfig config) {
		// The superclass gets the contacts type, the config's number, MAGIC and the current
		// version, so config must not be null.
		super(context.getContentResolver(), DataCollection.TYPE_CONTACTS, config.configNumber, MAGIC, g_CurrentVersion);
		this.config = config;
		this.contentResolver = context.getContentResolver();
		
		logd("Ctor: uri=" + config.uri);
		logd("Ctor: projection=" + Arrays.toString(config.projection));
		logd("Ctor: selection=" + config.selection);
		logd("Ctor: selectionArgs=" + (config.selectionArgs == null ? "null" : Arrays.toString(config.selectionArgs)));
		logd("Ctor: order=" + config.order);
	}

	ContactsConfig getConfig() {
		return config;
	}

	@Override
	public String getFilename() {
		return config.filename;
	}

	@Override
	protected ContactsDataTree parseData(DataInputStream in) {
		ContactsDataTree data = null;
		
		try
		{
			// Because Throwable is caught, any failure here, including an Error, is logged and
			// turns into a null return.
			data = ContactsDataTree.parseSnapshot(in);
		}
		catch (Throwable t)
		{
			loge("parseData: " + t, t);
		}
		
		return data;
	}

	@Override
	protected ContactsDataTree loadData() throws RemoteException {
		final long t0 = SystemClock.elapsedRealtime();
		
		Cursor cursor = null;
		try
		{
			logd("loadData: querying contacts...");
			
			cursor = config.query(contentResolver);
			// The counter is bumped only after the query returns, so a query that throws sets no
			// number.
			setQueryNumber(ContactsService2.queryNumber.incrementAndGet());
			
			// moveToFirst leaves the cursor on row 0 before load reads it. A null or empty cursor
			// only skips this log and is still passed to load.
			if (cursor != null && cursor.moveToFirst())
				logd("loadData: query returned in " + (SystemClock.elapsedRealtime() - t0) + " ms");
			
			return ContactsDataTree.load(config, cursor, logger);
		}
		finally
		{
			// Close errors are swallowed so they cannot replace the returned tree or the exception
			// thrown by the query or load.
			try
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			catch (Throwable ignored)
			{
			}
			
			// This runs on success and failure, and the time includes building the tree.
			logd("loadData: query completed in " + (SystemClock.elapsedRealtime() - t0) + " ms");
		}
	}
}
