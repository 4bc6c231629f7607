/*
 * Defines what the engine can ask about SIM cards and calls, and the three native entry points
 * through which SIM events reach it. A subclass answers the queries and, on each SIM event, calls
 * the static natives with the token it was given when started, so the engine can tell which
 * adapter reported.
 */
package com.torbedor.shell.adapters.telephony;

import android.content.ComponentName;

import com.torbedor.shell.adapters.Adapter;
import com.torbedor.shell.adapters.AdaptersHolder;

/**
 * Base of the operator adapter: the engine asks it about the SIMs and places calls through it,
 * the dialer screens show and hide the SIM indicator through it, and the native methods report
 * each SIM's service, call and signal changes to the engine. SIM ids are those of getSimIds.
 */
public abstract class OperatorAdapter extends Adapter {

    /**
     * The holder is passed up so the adapter takes part in the holder's lifecycle.
     */
    public OperatorAdapter(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    public abstract boolean isMultiSim();
    /**
     * These ids are the ones the per-SIM queries and the native reports take.
     */
    public abstract int[] getSimIds();
    public abstract int getDefaultSimId();
    public abstract boolean hasSystemSimPickerDialog();
    public abstract int getSimState(int simId);
    public abstract String getNetworkOperatorName(int simId);

    /** The call log column holding the SIM of a call, or null when the call log has none. */
    public abstract String getSimIdForCallLogColumn();
    /** Turns a value of that column into a SIM id. */
    public abstract int decodeSimIdFromCallLog(int simIdColumnValue);

    public abstract void showSimIndicator(ComponentName phoneAppComponentName);
    public abstract void hideSimIndicator(ComponentName phoneAppComponentName);

    /** Calls the number from the SIM in the given slot; an empty number is refused. */
    public abstract void call(String number, int slot);

    /**
     * Implemented in native code. Service state is a ServiceState.STATE_* value, call state a
     * TelephonyManager.CALL_STATE_* value, signal strength the GSM one in asu (99 when unknown).
     */
    static native void onSimServiceStateChanged(int adapterToken, int simId, int state, String operatorName);
    static native void onSimCallStateChanged(int adapterToken, int simId, int state, String incomingNumber);
    static native void onSimSignalStrengthChanged(int adapterToken, int simId, int gsmSignalStrength);
}
