/*
 * Receives per-SIM service, call and signal changes; each event carries both ids, which the
 * adapters shown here always set equal.
 */
package com.torbedor.shell.adapters.telephony;

import android.telephony.ServiceState;
import android.telephony.SignalStrength;

interface IMultiSimPhoneStateListener
{
	void onServiceStateChanged(int absoluteSimId, int simId, ServiceState serviceState);
	void onCallStateChanged(int absoluteSimId, int simId, int state, String incomingNumber);
	void onSignalStrengthsChanged(int absoluteSimId, int simId, SignalStrength signalStrength);
}
