/*
 * Tracks and toggles airplane mode as state 0 or 1, and only on API levels below 17. A receiver
 * registered in the constructor for ACTION_AIRPLANE_MODE_CHANGED turns the boolean state extra
 * into 0 or 1 for the notifier. switchWirelessState writes Settings.System.AIRPLANE_MODE_ON and
 * then broadcasts that same action with a matching extra. getState reads the setting back, and
 * onResume pushes it to the notifier.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

class FlightModeTracker extends WirelessTrackerBase {

	/**
	 * Extra key of the airplane-mode broadcast, read by the receiver and written by
	 * switchWirelessState.
	 */
	private static final String AIRPLANE_EXTRA_STATE = "state";
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	final Bundle extras = intent.getExtras();
            // Broadcasts without extras are ignored; a missing state key reads as false and
            // reports 0.
            if (extras != null) {
            	boolean state = extras.getBoolean(AIRPLANE_EXTRA_STATE);
            	int newState = (state)? 1 : 0;
            	notifier.notifyChange(newState);
            }
        }
    };

	
	private static Logger logger = Loggers.getLogger(FlightModeTracker.class);
	public FlightModeTracker(Context context, Notifier notifier) {
		super(context, notifier);
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        addReceiver(receiver, filter);
	}

	public boolean isSupported() {
		boolean supported = false;
        // At API 17 and above this returns false without checking. Below it, the two-argument
        // getInt throws SettingNotFoundException when the setting is absent, which leaves
        // supported false.
        if (Build.VERSION.SDK_INT < 17) {
            try {
                Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
                supported = true;
            } catch (Settings.SettingNotFoundException e) {
                logger.w("flight mode switch is not available", e);
            }
        }
		return supported;
	}
	
	public boolean switchWirelessState(int newState) {
		boolean supported = false;
		// Values other than 0 or 1 return false before anything is written or broadcast.
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		switch (newState) {
		case 1:
			Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
			intent.putExtra(AIRPLANE_EXTRA_STATE, true);
			supported = true;
			break;
		case 0:
			Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			intent.putExtra(AIRPLANE_EXTRA_STATE, false);
			supported = true;
			break;
		default:
			logger.w("wireless state=" + newState + " is not supported by flight mode - check native to java constants mapping");
			return supported;
		}
		context.sendBroadcast(intent);
		return supported;
	}

	public int getState() {
		// Defaults to -1 when the setting is missing; convertApState maps that, like any value
		// other than 1, to 0.
		int apState = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
		int wirelessState = convertApState(apState);
		return wirelessState;
	}
	
	private int convertApState(int apState) {
		int wirelessState = 0;
		switch (apState) {
		case 0:
			break;
		case 1:
			wirelessState = 1;
			break;
		default: logger.w("AP state=" + apState + " is not supported - check native to java constants mapping");
			break;
		}
		return wirelessState;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	int state = getState();
    	notifier.notifyChange(state);
    }
}
