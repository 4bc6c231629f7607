/*
 * Covers four small utilities under Robolectric: per-action dispatch in
 * DecoratedBroadcastReceiver, exact-length reads in FileUtils.readStream, the upgrade callbacks of
 * AssetSQLiteOpenHelper across reopen and version change, and the null result of ResourceFactory
 * for resource id 0.
 */
package com.torbedor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.util.broadcastreceiver.DecoratedBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class UtilRulesTest {

	@Test
	public void receiverDispatchesEachActionToItsOwnListener() {
		final List<String> heard = new ArrayList<String>();
		// One listener is registered per action, and heard records the order of delivery; action
		// "c" has no listener, so nothing should be added for it.
		DecoratedBroadcastReceiver receiver = new DecoratedBroadcastReceiver( "a", ( ctx, intent ) -> heard.add( "a" ) );
		receiver.addActionListener( "b", ( ctx, intent ) -> heard.add( "b" ) );
		Context app = RuntimeEnvironment.getApplication();
		app.registerReceiver( receiver, receiver.getIntentFilter() );

		app.sendBroadcast( new Intent( "b" ) );
		app.sendBroadcast( new Intent( "c" ) );
		app.sendBroadcast( new Intent( "a" ) );
		// Robolectric queues broadcasts on the main looper, so nothing is delivered and heard
		// stays empty until the looper is idled.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		assertEquals( List.of( "b", "a" ), heard );
	}

	@Test
	public void readStreamReadsExactlyTheLengthOrFails() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream( new byte[] { 1, 2, 3 } );
		assertArrayEquals( new byte[] { 1, 2 }, FileUtils.readStream( in, 2 ) );
		try {
			// Only one byte is left after the first read, so asking for two must throw
			// EOFException instead of returning a short array.
			FileUtils.readStream( in, 2 );
			throw new AssertionError( "read past the end" );
		} catch ( EOFException expected ) {
		}
	}

	/**
	 * Records every onUpgrade call as "old>new path", so the test can see exactly when the helper
	 * upgrades and which local path it passes.
	 */
	static class Helper extends AssetSQLiteOpenHelper {
		final List<String> upgrades = new ArrayList<String>();

		Helper( int version ) {
			super( RuntimeEnvironment.getApplication(), "missing/test.db", null, version );
		}

		@Override
		public void onCreate( SQLiteDatabase db ) {
			db.execSQL( "CREATE TABLE t (x INTEGER)" );
		}

		@Override
		protected void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion, String newDatabaseLocalPath ) {
			upgrades.add( oldVersion + ">" + newVersion + " " + newDatabaseLocalPath );
		}
	}

	@Test
	public void assetHelperUpgradesOnCreationAndVersionChangeOnly() {
		Helper first = new Helper( 1 );
		first.getWritableDatabase().execSQL( "INSERT INTO t VALUES (7)" );
		// A second getWritableDatabase on the same open helper must not add another upgrade entry.
		first.getWritableDatabase();
		first.close();
		Helper same = new Helper( 1 );
		same.getWritableDatabase();
		same.close();
		Helper next = new Helper( 2 );
		SQLiteDatabase db = next.getWritableDatabase();

		// Creation counts as an upgrade from 0. Reopening at version 1 adds nothing, and version 2
		// upgrades from 1 while keeping the row inserted at version 1. The path is null in every
		// case for this asset name.
		assertEquals( List.of( "0>1 null" ), first.upgrades );
		assertEquals( List.of(), same.upgrades );
		assertEquals( List.of( "1>2 null" ), next.upgrades );
		assertEquals( 1, android.database.DatabaseUtils.queryNumEntries( db, "t" ) );
		next.close();
		// Resource id 0 is expected to give null rather than an empty list.
		assertNull( ResourceFactory.createListFromStringArray( RuntimeEnvironment.getApplication(), 0 ) );
	}
}
