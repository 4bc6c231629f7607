/*
 * Hides vendor differences so callers can treat one or two SIMs alike. Callers can list SIM ids,
 * query each SIM's state and network, map call-log values to SIM ids, dial on a chosen SIM, and
 * receive per-SIM phone-state events between startListen and stopListen.
 */
package com.torbedor.shell.adapters.telephony;

import android.content.ComponentName;

import java.util.ArrayList;

interface IMultiSimTelephonyManager
{
	boolean isMultiSim();

	boolean isSimIndicatorSupported();
	void showSimIndicator(ComponentName phoneAppComponentName);
	void hideSimIndicator(ComponentName phoneAppComponentName);

	int getDefaultSimId();
	
	boolean hasSystemSimPickerDialog();

	// CallLog methods
	
	String					getSimIdForCallLogColumn();
	/**
	 * When true, raw values from the getSimIdForCallLogColumn column must pass through
	 * decodeSimIdFromCallLog before use as SIM ids.
	 */
	boolean					needDecodeSimIdsFromCallLog();
	int						decodeSimIdFromCallLog(int simIdColumnValue);

	// SIM ids
	
	void					getSimIds(ArrayList<Integer> outSimIds);
	
	// General methods
	
	int getSimState(int simId);

	int getPhoneType(int simId);

	int getNetworkType(int simId);

	String getNetworkOperatorName(int simId);
	
	String getUserSimName(int simId);
	
	// Access by slot
	
	int getSimIdBySlot(int slot);
	int getSlotBySimId(int simId);
	String getDeviceId(int simId);

	String getDefaultDeviceId();
	
	// Call methods
	
	void					callOnUIThread(String phoneNumber, int simId);

	// Listening methods
	
	void					startListen(IMultiSimPhoneStateListener listener);
	void					stopListen();
}
