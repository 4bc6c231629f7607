/*
 * Implements the operator adapter over an IMultiSimTelephonyManager and forwards that manager's
 * per-SIM listener events to the engine's natives. The lifecycle fixes the order: onCreate stores
 * the context, onStart the token, and onStartInUIThread builds the manager, starts listening with
 * this adapter as listener, and only then publishes the adapter. Other threads get the adapter
 * through waitForInitializedInstance, which blocks on instanceLock until that publication or the
 * timeout; onStop withdraws it and stops listening. Every query method dereferences manager, so
 * they may only be used after onStartInUIThread has run.
 */
package com.torbedor.shell.adapters.telephony;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.text.TextUtils;

import com.torbedor.shell.adapters.AdaptersHolder;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.util.ArrayList;

/**
 * Serves the operator adapter with the telephony manager the device supports: a vendor multi-SIM
 * one when its API is present, otherwise the standard single-SIM one. The manager is built and
 * starts listening on the UI thread (its phone state listeners need a Looper); from then on the
 * adapter is the initialized instance that waitForInitializedInstance hands out, until onStop.
 */
public class OperatorAdapterAndroid extends OperatorAdapter implements IMultiSimPhoneStateListener {

    /** Shared by the telephony managers, which copy it when their class loads. */
    static final Logger logger = Loggers.getLogger("OperatorAdapter");

    /** How long waitForInitializedInstance waits before it gives up and returns null. */
    private static final long INIT_TIMEOUT_MS = 5000;

    /**
     * Guards initializedInstance and is the monitor that waiters sleep on and the UI thread
     * notifies.
     */
    private static final Object instanceLock = new Object();
    /**
     * Set only once the manager listens, cleared in onStop; null outside that span.
     */
    private static OperatorAdapterAndroid initializedInstance;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private int adapterToken;
    /**
     * Null until onStartInUIThread runs.
     */
    IMultiSimTelephonyManager manager;

    public OperatorAdapterAndroid(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    /**
     * Blocks until an adapter has started, at most INIT_TIMEOUT_MS; returns null when none has.
     * Must not be called on the UI thread, which is the one that starts the adapter.
     */
    public static OperatorAdapterAndroid waitForInitializedInstance() {
        synchronized (instanceLock) {
            // The deadline is fixed once, so wakeups without an instance do not extend the total
            // wait.
            final long end = System.currentTimeMillis() + INIT_TIMEOUT_MS;
            long left = INIT_TIMEOUT_MS;
            while (initializedInstance == null && left > 0) {
                try {
                    instanceLock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and stops waiting, returning
                    // whatever is set, possibly null.
                    Thread.currentThread().interrupt();
                    break;
                }
                // Recomputed after every wakeup; for example, woken 1200 ms in with no instance
                // yet, left becomes 3800 and the loop waits again, ending once left reaches 0 or
                // below.
                left = end - System.currentTimeMillis();
            }
            if (initializedInstance == null)
                logger.w("waitForInitializedInstance: no operator adapter");
            return initializedInstance;
        }
    }

    /** The first vendor manager whose API the device has, else the standard one. */
    static IMultiSimTelephonyManager createManager(Context context) {
        // Each vendor createInstance yields null when the device lacks its API, so the first that
        // succeeds wins and this order decides between several; DefaultTelephonyManager is built
        // with new as the fallback, so the result is never null.
        IMultiSimTelephonyManager m = MediatekGeminiTelephonyManager.createInstance(context);
        if (m == null)
            m = HTCTelephonyManager.createInstance(context);
        if (m == null)
            m = QualcommTelephonyManager.createInstance(context);
        if (m == null)
            m = new DefaultTelephonyManager(context);
        logger.d("createManager: " + m.getClass().getSimpleName());
        return m;
    }

    @Override
    protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
        this.context = context;
    }

    @Override
    protected void onStart(int adapterToken) {
        this.adapterToken = adapterToken;
    }

    @Override
    protected void onStartInUIThread() {
        // The vendor probing runs on every start, so a restarted adapter gets a fresh manager.
        manager = createManager(context);
        manager.startListen(this);
        // Published after startListen so a woken waiter never finds manager unset; notifyAll wakes
        // every thread blocked in waitForInitializedInstance.
        synchronized (instanceLock) {
            initializedInstance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    protected void onStop() {
        synchronized (instanceLock) {
            // Checks identity so stopping an older adapter cannot withdraw a newer one that has
            // already published itself.
            if (initializedInstance == this)
                initializedInstance = null;
        }
        // Covers a stop that arrives before onStartInUIThread has built the manager.
        if (manager != null)
            manager.stopListen();
    }

    public boolean isMultiSim() {
        return manager.isMultiSim();
    }

    public int[] getSimIds() {
        // The manager fills a list, which is copied in the same order into the int array the base
        // signature requires.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        manager.getSimIds(ids);
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ids.get(i);
        return result;
    }

    public int getDefaultSimId() {
        return manager.getDefaultSimId();
    }

    public boolean hasSystemSimPickerDialog() {
        return manager.hasSystemSimPickerDialog();
    }

    public int getSimState(int simId) {
        return manager.getSimState(simId);
    }

    public String getNetworkOperatorName(int simId) {
        return manager.getNetworkOperatorName(simId);
    }

    public String getSimIdForCallLogColumn() {
        return manager.getSimIdForCallLogColumn();
    }

    public int decodeSimIdFromCallLog(int simIdColumnValue) {
        // Column values pass through unchanged unless the manager says its call log stores an
        // encoded SIM id.
        return manager.needDecodeSimIdsFromCallLog() ? manager.decodeSimIdFromCallLog(simIdColumnValue) : simIdColumnValue;
    }

    public int getSimIdBySlot(int slot) {
        return manager.getSimIdBySlot(slot);
    }

    public int getSlotBySimId(int simId) {
        return manager.getSlotBySimId(simId);
    }

    public String getDeviceId(int simId) {
        return manager.getDeviceId(simId);
    }

    public String getDefaultDeviceId() {
        return manager.getDefaultDeviceId();
    }

    public void showSimIndicator(ComponentName phoneAppComponentName) {
        manager.showSimIndicator(phoneAppComponentName);
    }

    public void hideSimIndicator(ComponentName phoneAppComponentName) {
        manager.hideSimIndicator(phoneAppComponentName);
    }

    /** The slot goes to the manager as it is: each manager's call takes the slot's index. */
    public void call(final String number, final int slot) {
        logger.d("call: number=" + number + " slot=" + slot);
        if (TextUtils.isEmpty(number)) {
            logger.w("call: empty number refused");
            return;
        }
        // Only the empty check runs on the caller's thread; the call itself happens later on the
        // main thread, so this returns before the call is placed.
        uiHandler.post(new Runnable() {
            public void run() {
                manager.callOnUIThread(number, slot);
            }
        });
    }

    public void onServiceStateChanged(int absoluteSimId, int simId, ServiceState serviceState) {
        // Reports absoluteSimId to the engine; the manager's simId argument is not passed on, and
        // the same holds for the two methods below.
        onSimServiceStateChanged(adapterToken, absoluteSimId, serviceState.getState(), serviceState.getOperatorAlphaLong());
    }

    public void onCallStateChanged(int absoluteSimId, int simId, int state, String incomingNumber) {
        onSimCallStateChanged(adapterToken, absoluteSimId, state, incomingNumber);
    }

    public void onSignalStrengthsChanged(int absoluteSimId, int simId, SignalStrength signalStrength) {
        // Asu from getGsmSignalStrength, 0 to 31 when known.
        onSimSignalStrengthChanged(adapterToken, absoluteSimId, signalStrength.getGsmSignalStrength());
    }
}
