/*
 * A per-process singleton around the CapptainAgent that sends named events; search events carry
 * the query in a bundle.
 */
package com.torbedor.util;

import android.content.Context;
import android.os.Bundle;

import com.capptain.CapptainAgent;

/** Reports the shell's startup and searches to the Capptain analytics service. */
public final class CapptainLogger {

	private static CapptainLogger instance;

	private final CapptainAgent agent;
	private boolean startupReported;

	private CapptainLogger( Context ctx ) {
		// The application context is used, so the singleton doesn't keep the caller's activity
		// alive.
		agent = CapptainAgent.getInstance( ctx.getApplicationContext() );
	}

	/**
	 * The first caller's context builds the instance; later contexts are ignored.
	 */
	public static synchronized CapptainLogger obtain( Context ctx ) {
		if ( instance == null ) {
			instance = new CapptainLogger( ctx );
		}
		return instance;
	}

	/** Reports the startup once per process. */
	public synchronized void reportStartupIfNeeded( Context ctx ) {
		if ( !startupReported ) {
			startupReported = true;
			agent.sendEvent( "startup", null );
		}
	}

	public void logSearch( Context ctx, String query ) {
		agent.sendEvent( "search", query( query ) );
	}

	public void logSearchSimple( Context ctx, String query ) {
		agent.sendEvent( "search_simple", query( query ) );
	}

	/**
	 * Puts the query under the key "query"; a null query is stored as null.
	 */
	private static Bundle query( String query ) {
		Bundle extras = new Bundle();
		extras.putString( "query", query );
		return extras;
	}
}
