/*
 * Wraps SQLiteOpenHelper so the subclass's upgrade can see the bundled asset database. onConfigure
 * records the stored version before the open checks it, and the final onUpgrade leaves the version
 * step empty. getWritableDatabase then compares the recorded version with the wanted one and, if
 * they differ, runs upgradeFromAsset. Any failure there is logged and null is returned instead of
 * the database.
 */
package com.torbedor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open helper whose data comes from a database shipped in the assets. The local database
 * takes the asset's file name. When it is new or its version changes, the asset is copied to a
 * temporary file, attached under the name handed to
 * {@link #onUpgrade(SQLiteDatabase, int, int, String)}, and detached again afterwards.
 */
public abstract class AssetSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final Logger logger = Loggers.getLogger( AssetSQLiteOpenHelper.class );

	private static final String ATTACHED_NAME = "asset_db";

	protected final Context context;
	private final String assetName;
	private final int version;
	/**
	 * Version read in onConfigure during an open, or -1 when no open is pending; a just-created
	 * database reads 0.
	 */
	private int openedVersion = -1;

	public AssetSQLiteOpenHelper( Context context, String assetName, SQLiteDatabase.CursorFactory factory, int version ) {
		super( context, new File( assetName ).getName(), factory, version );
		this.context = context;
		this.assetName = assetName;
		this.version = version;
	}

	/**
	 * @param newDatabaseLocalPath the schema name the new asset database is attached under, or
	 *            null when there is no new asset database
	 */
	protected abstract void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion, String newDatabaseLocalPath );

	@Override
	public void onConfigure( SQLiteDatabase db ) {
		openedVersion = db.getVersion();
	}

	@Override
	public final void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		// runs after the open, outside the open's transaction, where the asset can be attached
	}

	/**
	 * @return the database, or null when it could not be set up
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db;
		try {
			db = super.getWritableDatabase();
			// Reset before use, so a later call that gets the already open database, without
			// onConfigure running again, does not upgrade twice.
			int oldVersion = openedVersion;
			openedVersion = -1;
			// E.g. a fresh file records 0 and, with version 3, upgradeFromAsset(db, 0) runs; a
			// file already at 3 is left alone.
			if ( oldVersion >= 0 && oldVersion != version ) {
				upgradeFromAsset( db, oldVersion );
			}
		} catch ( Exception e ) {
			logw( "getWritableDatabase: failed to set up " + assetName + ": " + e, e );
			return null;
		}
		return db;
	}

	private void upgradeFromAsset( SQLiteDatabase db, int oldVersion ) throws Exception {
		// The copy sits beside the database as its name plus ".asset", and the finally deletes it
		// whether or not the upgrade worked.
		File copy = context.getDatabasePath( getDatabaseName() + ".asset" );
		boolean attached = false;
		try {
			attached = copyAsset( copy );
			if ( attached ) {
				// Attached before the transaction begins, because SQLite refuses ATTACH inside
				// one; the path is passed as a bind argument.
				db.execSQL( "ATTACH DATABASE ? AS " + ATTACHED_NAME, new Object[] { copy.getPath() } );
			}
			// One transaction wraps the subclass's upgrade, so its changes commit together; on an
			// exception they roll back and the exception reaches getWritableDatabase.
			db.beginTransaction();
			try {
				onUpgrade( db, oldVersion, version, attached ? ATTACHED_NAME : null );
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			if ( attached ) {
				db.execSQL( "DETACH DATABASE " + ATTACHED_NAME );
			}
			copy.delete();
		}
	}

	/**
	 * Returns false instead of throwing when the asset is missing or the copy fails, so the
	 * upgrade still runs, with no attached database.
	 */
	private boolean copyAsset( File dest ) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open( assetName );
			dest.getParentFile().mkdirs();
			out = new FileOutputStream( dest );
			byte[] buf = new byte[8192];
			for ( int n; ( n = in.read( buf ) ) > 0; ) {
				out.write( buf, 0, n );
			}
			return true;
		} catch ( Exception e ) {
			logw( "copyAsset: no asset database " + assetName + ": " + e );
			return false;
		} finally {
			IOHelper.closeSilent( in );
			IOHelper.closeSilent( out );
		}
	}

	protected void logd( String msg ) {
		logger.d( msg );
	}

	protected void logw( String msg ) {
		logger.w( msg );
	}

	protected void logw( String msg, Throwable t ) {
		logger.w( msg, t );
	}
}
