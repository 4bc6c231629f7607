/*
 * Stand-in for the Capptain analytics service, which is outside code and not rebuilt here.
 * It keeps the events it is sent, in order, so that a run can read them.
 */
package com.capptain;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class CapptainAgent {

	private static CapptainAgent instance;

	private final List<String> events = new ArrayList<String>();

	public static synchronized CapptainAgent getInstance( Context ctx ) {
		if ( instance == null ) {
			instance = new CapptainAgent();
		}
		return instance;
	}

	/** Records the event as "name" or "name {extras}". */
	public synchronized void sendEvent( String name, Bundle extras ) {
		events.add( extras == null ? name : name + " " + extras );
	}

	public synchronized List<String> getEvents() {
		return new ArrayList<String>( events );
	}
}
