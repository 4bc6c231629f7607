/*
 * One BroadcastReceiver that holds a listener per action: getIntentFilter lists the actions added
 * so far, for registration, and onReceive routes each intent by its action.
 */
package com.torbedor.util.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

/** Dispatches each broadcast to the listener added for its action. */
public class DecoratedBroadcastReceiver extends BroadcastReceiver {

	public interface IActionListener {
		void onAction( Context context, Intent intent );
	}

	private final HashMap<String, IActionListener> listeners = new HashMap<String, IActionListener>();

	public DecoratedBroadcastReceiver() {
	}

	public DecoratedBroadcastReceiver( String action, IActionListener listener ) {
		addActionListener( action, listener );
	}

	public void addActionListener( String action, IActionListener listener ) {
		// A second listener for the same action replaces the first.
		listeners.put( action, listener );
	}

	/**
	 * Built from the current keys, so add listeners before registering with this filter; actions
	 * added later are not received.
	 */
	public IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		for ( String action : listeners.keySet() ) {
			filter.addAction( action );
		}
		return filter;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		IActionListener listener = listeners.get( intent.getAction() );
		if ( listener != null ) {
			listener.onAction( context, intent );
		}
	}
}
