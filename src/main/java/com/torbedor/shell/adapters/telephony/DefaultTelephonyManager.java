/*
 * Adapts the platform TelephonyManager to the multi-SIM interface for a device with one SIM,
 * always identified as id 0. Per-SIM queries answer from the platform only for id 0 and return an
 * unknown, none or null value for any other id. startListen stores the caller's listener in a
 * volatile field and registers one shared PhoneStateListener for signal, service and call state.
 * Its callbacks read that field once and forward each event with 0 as both SIM ids. stopListen
 * clears the field before unregistering, so a late callback finds null and drops the event.
 */
package com.torbedor.shell.adapters.telephony;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.torbedor.util.log.Logger;

import java.util.ArrayList;

/**
 * 
 * TelephonyManager that supports standard (android.telephony.TelephonyManager)
 *
 */
class DefaultTelephonyManager implements IMultiSimTelephonyManager
{
	/**
	 * Needed only to start the call activity in callOnUIThread.
	 */
	final Context				context;
	final TelephonyManager		telephonyManager;
	
	/**
	 * Written by startListen and stopListen and read by the platform callbacks; volatile makes
	 * each write visible to those callbacks without locking.
	 */
	volatile IMultiSimPhoneStateListener	multiSimListener;
	
	/**
	 * The only id this class knows: getSimIds yields just this value, and every per-SIM query
	 * compares against it.
	 */
	private static final int DEFAULT_SIM_ID = 0;
	
	DefaultTelephonyManager(final Context context)
	{
		this.context = context;
		// The log line below calls getClass on this result, so construction throws
		// NullPointerException if the telephony service is unavailable.
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		logger.d("DefaultTelephonyManager.Ctor: telephony manager class: " + telephonyManager.getClass().getName());
		
	}
	
	public boolean isMultiSim()
	{
		return false;
	}
	
	public int getDefaultSimId()
	{
		return DEFAULT_SIM_ID;
	}
	
	public boolean hasSystemSimPickerDialog()
	{
		return false;
	}

	public String getSimIdForCallLogColumn()
	{
		return null;
	}
	
	public boolean needDecodeSimIdsFromCallLog()
	{
		return false;
	}

	/**
	 * Returns the column value unchanged, matching needDecodeSimIdsFromCallLog returning false.
	 */
	public int decodeSimIdFromCallLog(int simIdColumnValue)
	{
		return simIdColumnValue;
	}

	/**
	 * The caller's list is emptied first, so afterwards it holds exactly one element, 0.
	 */
	public void getSimIds(ArrayList<Integer> outSimIds)
	{
		outSimIds.clear();
		outSimIds.add(DEFAULT_SIM_ID);
	}
	
	/**
	 * For any id other than 0, for example 1, this returns SIM_STATE_UNKNOWN without asking the
	 * platform.
	 */
	public int getSimState(int simId)
	{
		// Only one SIM is supported here
		
		if (simId != DEFAULT_SIM_ID)
			return TelephonyManager.SIM_STATE_UNKNOWN;
		
		return telephonyManager.getSimState();
	}

	public int getPhoneType(int simId)
	{
		if (simId != DEFAULT_SIM_ID)
			return TelephonyManager.PHONE_TYPE_NONE;
		
		return telephonyManager.getPhoneType();
	}

	public int getNetworkType(int simId)
	{
		if (simId != DEFAULT_SIM_ID)
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		
		return telephonyManager.getNetworkType();
	}

	public String getNetworkOperatorName(int simId)
	{
		if (simId != DEFAULT_SIM_ID)
			return null;
		
		return telephonyManager.getNetworkOperatorName();
	}
	
	public String getUserSimName(int simId)
	{
		return null;
	}

	/**
	 * Slots and SIM ids are the same number here, so both mappings are identities.
	 */
	public int getSimIdBySlot(int slot)
	{
		return slot;
	}

	public int getSlotBySimId(int simId)
	{
		return simId;
	}
	
	public String getDeviceId(int slotId)
	{
		return null;
	}

	public String getDefaultDeviceId()
	{
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * A simId other than 0 only produces a warning; the call still goes through the single SIM.
	 */
	public void callOnUIThread(String phoneNumber, int simId) 
	{
		logger.d("DefaultTelephonyManager.callOnUIThread: phoneNumber=" + phoneNumber + " simId=" + simId);
		if (simId != DEFAULT_SIM_ID)
			logger.w("DefaultTelephonyManager.callOnUIThread: unsupported simId=" + simId + "!!! Should use " + DEFAULT_SIM_ID);
		
		// Uri.fromParts treats the number as the scheme-specific part and encodes it, so
		// characters such as '#' stay part of the number instead of starting a fragment.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		// Lets startActivity succeed when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
    /**
     * One instance for the object's lifetime, so stopListen unregisters exactly the listener that
     * startListen registered.
     */
    private final PhoneStateListener	listener = new PhoneStateListener()
    {
        // Service state
        public void onServiceStateChanged(ServiceState serviceState)
        {
    		logger.d("DefaultTelephonyManager.onServiceStateChanged: serviceState=" + serviceState);

        	// Copying the field once means a concurrent stopListen cannot null it between the
        	// check and the call.
        	final IMultiSimPhoneStateListener listener = multiSimListener;
        	if (listener != null)
        		listener.onServiceStateChanged(DEFAULT_SIM_ID, DEFAULT_SIM_ID, serviceState);
        }


        public void onSignalStrengthsChanged(SignalStrength signalStrength)
        {
    		logger.d("DefaultTelephonyManager.onSignalStrengthsChanged: signalStrength=" + signalStrength);

        	final IMultiSimPhoneStateListener listener = multiSimListener;
        	if (listener != null)
        		listener.onSignalStrengthsChanged(DEFAULT_SIM_ID, DEFAULT_SIM_ID, signalStrength);
        }

        // Call state
        public void onCallStateChanged(int state, String incomingNumber)
        {
    		logger.d("DefaultTelephonyManager.onCallStateChanged: state=" + state + " incomingNumber=" + incomingNumber);

        	final IMultiSimPhoneStateListener listener = multiSimListener;
        	if (listener != null)
        		listener.onCallStateChanged(DEFAULT_SIM_ID, DEFAULT_SIM_ID, state, incomingNumber);
        }
    };
    
    /**
     * Static, so it is set when the class loads, before the constructor's log call, even though it
     * is declared below.
     */
    static Logger logger = OperatorAdapterAndroid.logger;

	@Override
	public void startListen(IMultiSimPhoneStateListener multiSimListener)
	{
		logger.d("DefaultTelephonyManager.startListen: multiSimListener=" + multiSimListener);

		this.multiSimListener = multiSimListener;
    	// Calling this again replaces the stored listener and re-registers the same
    	// PhoneStateListener with the same three events.
    	telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);	
	}

	@Override
	public void stopListen()
	{
		logger.d("DefaultTelephonyManager.stopListen");

		// Cleared before unregistering so any callback still in flight drops its event.
		multiSimListener = null;
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);	
	}

	public boolean isSimIndicatorSupported()
	{
		return false;
	}

	public void showSimIndicator(ComponentName phoneAppComponentName)
	{
	}

	public void hideSimIndicator(ComponentName phoneAppComponentName)
	{
	}
}
