/*
 * Adapts a dual-SIM telephony service, found under the "phone_msim" system service name, to the
 * IMultiSimTelephonyManager interface through reflection. createInstance checks the service's
 * class name and its isMultiSimEnabled result, then resolves its per-subscription methods and the
 * PhoneStateListener field "mSubscription"; any miss yields null instead of an instance. Queries
 * pass the SIM id as the int argument through invokeMethod, which falls back to a default value
 * when the reflective call fails. startListen builds one inner listener per SIM, tags each with
 * its subscription through the reflected field and registers it. Their callbacks forward to the
 * shared multiSimListener until stopListen unregisters both; listenerMonitor guards the start and
 * stop steps.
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

class QualcommTelephonyManager implements IMultiSimTelephonyManager {

    /**
     * Reuses the adapter-wide logger, so output from every telephony adapter goes to one place.
     */
    private static Logger logger = OperatorAdapterAndroid.logger;

    /**
     * SIM ids 0 and 1 are passed unchanged as the subscription argument to the reflected methods
     * and as the "subscription" call extra; slot numbers use the same values (see getSimIdBySlot).
     */
    public static int SIM1_ID = 0;  // TODO: read ids from some property, because different Qualcomm models may have different ids
    public static int SIM2_ID = 1;

    // call log SIM id is not equal to TelephonyManager SIM id
    public static int SIM1_ID_CALL_LOG = 1;
    /**
     * Call log values 1 and 2 are mapped back to SIM ids 0 and 1 by decodeSimIdFromCallLog.
     */
    public static int SIM2_ID_CALL_LOG = 2;

    private final Context context;
    /**
     * Held as Object because its class is reached only by reflection; every Method field below is
     * invoked on this instance.
     */
    private final Object telephonyManager;
    /**
     * Each of these methods takes one int subscription argument and is called through
     * invokeMethod.
     */
    private final Method getSimState;
    private final Method getNetworkType;
    private final Method getNetworkOperatorName;
    private final Method getPhoneType;
    /**
     * Takes a PhoneStateListener and an event mask, and is called through invokeMethod2.
     */
    private final Method listen;
    private final Method getDeviceId;
    /**
     * Written by each listener's constructor before registration, so the service knows which
     * subscription that listener follows.
     */
    private final Field phoneStateListenerSubscription;

    /**
     * Guards the listener fields while starting and stopping; callbacks read multiSimListener
     * without taking it.
     */
    private final Object listenerMonitor = new Object();
    private IMultiSimPhoneStateListener multiSimListener;

    // one listener per SIM, each bound to its subscription
    private QualcommPhoneStateListener qcListener1;
    private QualcommPhoneStateListener qcListener2;

    /**
     * Only createInstance calls this, after every method and the field have been resolved, so no
     * field is null.
     */
    private QualcommTelephonyManager(Context context,
                                   Object telephonyManager,
                                   Method getSimState,
                                   Method getNetworkType,
                                   Method getNetworkOperatorName,
                                   Method getPhoneType,
                                   Method listen,
                                   Method getDeviceId,
                                   Field  phoneStateListenerSubscription) {
        this.context = context;
        this.telephonyManager = telephonyManager; 
        this.getSimState = getSimState;
        this.getNetworkType = getNetworkType;
        this.getNetworkOperatorName = getNetworkOperatorName;
        this.getPhoneType = getPhoneType;
        this.listen = listen;
        this.getDeviceId = getDeviceId;
        this.phoneStateListenerSubscription = phoneStateListenerSubscription;
    }

    static QualcommTelephonyManager createInstance(Context context) {

        QualcommTelephonyManager manager;

        try {
            // Used only to load PhoneStateListener when looking up the subscription field.
            ClassLoader cl = ClassLoader.getSystemClassLoader();  // TODO get default parent ClassLoader
            logger.d("QcTelephonyManager.createInstance: obtained class loader: " + cl);

            Object telephonyManager = context.getSystemService("phone_msim");
            // getSystemService returns null when the device has no service under this name.
            if (telephonyManager == null) {
                manager = null;
            } else {
            	Class tmClass = telephonyManager.getClass();

                String tmClassName = tmClass.getName();
                // Requires an exact class name match; a subclass or other implementation under a
                // different name gives null.
                if (!"android.telephony.MSimTelephonyManager".equals(tmClassName)) {
                    logger.d("QcTelephonyManager.createInstance: not Qc telephony manager: " + tmClassName);
                    manager = null;
                } else {
                    logger.d("QcTelephonyManager.createInstance: loaded class: " + tmClassName);
                    
                    // check MSIM is enabled
                    Method isMultiSimEnabled = tmClass.getMethod("isMultiSimEnabled");
                    logger.d("QcTelephonyManager.createInstance: found method: isMultiSimEnabled()");
                    Object boolIsMultiSimEnabled = isMultiSimEnabled.invoke(telephonyManager);
                    logger.d("QcTelephonyManager.createInstance: isMultiSimEnabled returned " + boolIsMultiSimEnabled);
                    // A null or false result leaves the manager null, so single-SIM use of this
                    // service is rejected.
                    if (boolIsMultiSimEnabled != null && (Boolean)boolIsMultiSimEnabled) {

                        // getMethod throws NoSuchMethodException when a signature is absent; the
                        // catch below then turns the whole lookup into null.
                        Method getSimState = tmClass.getMethod("getSimState", new Class[] {Integer.TYPE});
                        logger.d("QcTelephonyManager.createInstance: found method: getSimState(int)");
                        Method getNetworkType = tmClass.getMethod("getNetworkType", new Class[] {Integer.TYPE});
                        logger.d("QcTelephonyManager.createInstance: found method: getNetworkType(int)");
                        Method getNetworkOperatorName = tmClass.getMethod("getNetworkOperatorName", new Class[] {Integer.TYPE});
                        logger.d("QcTelephonyManager.createInstance: found method: getNetworkOperatorName(int)");
                        Method getPhoneType = tmClass.getMethod("getPhoneType", new Class[] {Integer.TYPE});
                        logger.d("QcTelephonyManager.createInstance: found method: getPhoneType (int)");
                        Method listen = tmClass.getMethod("listen", new Class[] {PhoneStateListener.class, Integer.TYPE});
                        logger.d("QcTelephonyManager.createInstance: found method: listen (int)");
                        Method getDeviceId = tmClass.getMethod("getDeviceId", new Class[] {Integer.TYPE});
                        logger.d("QcTelephonyManager.createInstance: found method: getDeviceId (int)");

                        // find PhoneStateListener field 'mSubscription'
                        Class phoneStateListenerClass = cl.loadClass("android.telephony.PhoneStateListener");
                        logger.d("QcTelephonyManager.createInstance: loaded class: " + phoneStateListenerClass);
                        // Logs every declared field before the lookup, which shows what is there
                        // when "mSubscription" is not found.
                        Field fields[] = phoneStateListenerClass.getDeclaredFields();
                        for (Field f : fields) {
                            logger.d("QcTelephonyManager.createInstance: " + f);
                        }                        
                        Field phoneStateListenerSubscription = phoneStateListenerClass.getDeclaredField("mSubscription");
                        logger.d("QcTelephonyManager.createInstance: found field: int PhoneStateListener.mSubscription");

                        manager = new QualcommTelephonyManager(
                            context,
                            telephonyManager,
                            getSimState,
                            getNetworkType,
                            getNetworkOperatorName,
                            getPhoneType,
                            listen,
                            getDeviceId,
                            phoneStateListenerSubscription
                        );

                    } else {
                        manager = null;
                    }                    

                }

            }

        } catch (Exception e) {
            // Any reflection or invocation failure in the lookup ends with a null result.
            logger.d("HTCTelephonyManager.createInstance: this is not ZTE dual-sim: " + e);
            manager = null;
        }
        
        return manager;
    }

    @Override
    public boolean isMultiSim() {
        // Fixed true because createInstance succeeds only after isMultiSimEnabled returned true.
        return true;
    }

    @Override
    public int getDefaultSimId() {
        // SIM1 wins only when READY; for example SIM1 absent gives SIM2_ID (1) even when SIM2 is
        // not ready either.
        int defaultSimId = SIM1_ID;
        if (getSimState(SIM1_ID) != TelephonyManager.SIM_STATE_READY) {
            defaultSimId = SIM2_ID;
        }
        logger.d("QcTelephonyManager.getDefaultSimId: defaultSimId=" + defaultSimId);
        return defaultSimId;
    }

    @Override
    public boolean hasSystemSimPickerDialog() {
        return true;
    }

    @Override
    public boolean isSimIndicatorSupported() {
        return false;
    }

    @Override
    public void showSimIndicator(ComponentName componentName) {
    }

    @Override
    public void hideSimIndicator(ComponentName componentName) {
    }

    @Override
    public String getSimIdForCallLogColumn() {
        // Call log rows name their SIM in this column, with values decoded by
        // decodeSimIdFromCallLog.
        return "subscription";
    }

    @Override
    public boolean needDecodeSimIdsFromCallLog() {
        return true;
    }

    @Override
    public int decodeSimIdFromCallLog(int simIdColumnValue) {
        int simId;
        // For example 2 gives SIM2_ID (1); an unknown value such as 0 or 3 is logged and falls
        // back to SIM1_ID (0).
        if (simIdColumnValue == SIM1_ID_CALL_LOG) {
            simId = SIM1_ID;
        } else if (simIdColumnValue == SIM2_ID_CALL_LOG) {
            simId = SIM2_ID;
        } else {
            logger.w("decodeSimIdFromCallLog: unexpected simId value: " + simIdColumnValue);
            simId = SIM1_ID;
        }
        return simId;
    }

    @Override
    public void getSimIds(ArrayList<Integer> outSimIds) {
        // Clearing first leaves the list holding exactly the two SIM ids, whatever it held before.
        outSimIds.clear();
        outSimIds.add(SIM1_ID);
        outSimIds.add(SIM2_ID);
    }

    @Override
    public int getSimState(int simId) {
        logger.d("QcTelephonyManager.getSimState: simId=" + simId);
        // An unknown id is only logged; it is still passed to the service.
        if (simId != SIM1_ID && simId != SIM2_ID) {
            logger.w("QcTelephonyManager.getSimState: unsupported simId=" + simId);
        }
        // Returns 0, the TelephonyManager SIM_STATE_UNKNOWN value, when the call fails.
        return invokeMethod(getSimState, simId, 0);
    }

    @Override
    public int getSimIdBySlot(int slot) {
        // Slots and SIM ids share the same numbering here, so both mappings return their argument.
        return slot;
    }

    @Override
    public int getSlotBySimId(int simId) {
        return simId;
    }

    @Override
    public String getDefaultDeviceId() {
        // No default device id or user SIM name is provided; callers get null.
        return null;
    }

    @Override
    public String getUserSimName(int simId) {
        return null;
    }
    
    @Override
    public int getPhoneType(int simId) {
        logger.d("QcTelephonyManager.getPhoneId: simId=" + simId);
        // PHONE_TYPE_NONE is returned when the reflective call fails.
        return invokeMethod(getPhoneType, simId, TelephonyManager.PHONE_TYPE_NONE);
    }
    
    @Override
    public int getNetworkType(int simId) {
        logger.d("QcTelephonyManager.getNetworkType: simId=" + simId);
        if (simId != SIM1_ID && simId != SIM2_ID) {
            logger.w("ZTETelephonyManager.getNetworkType: unsupported simId=" + simId);
        }
        // NETWORK_TYPE_UNKNOWN is returned when the call fails.
        return invokeMethod(getNetworkType, simId, TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }
    
    @Override
    public String getNetworkOperatorName(int simId) {

        logger.d("QcTelephonyManager.getNetworkOperatorName: simId=" + simId);
        if (simId != SIM1_ID && simId != SIM2_ID) {
            logger.w("HTCTelephonyManager.getNetworkOperatorName: unsupported simId=" + simId);
        }
        // Null is returned when the call fails, as it is for getDeviceId.
        return invokeMethod(getNetworkOperatorName, simId, null);
    }
    
    @Override
    public String getDeviceId(int simId) {
        logger.d("QcTelephonyManager.getDeviceId: simId=" + simId);
        return invokeMethod(getDeviceId, simId, null);
    }

    @Override
    public void callOnUIThread(String phoneNumber, int simId) {
        
        logger.d("QcTelephonyManager.callOnUIThread: phoneNumber=" + phoneNumber + " simId=" + simId);

        // An unknown id is replaced by SIM1_ID so the call still goes out.
        if (simId != SIM1_ID && simId != SIM2_ID) {
            logger.w("QcTelephonyManager.callOnUIThread: unsupported simId=" + simId + "!!! Should be " + SIM1_ID + "  or " + SIM2_ID);
            logger.d("QcTelephonyManager.callOnUIThread: using simId=" + SIM1_ID);
            simId = SIM1_ID;
        }

        // Uri.fromParts encodes the number, so a '#' in a code like "*100#" stays part of the
        // number instead of becoming a URI fragment.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
        // Required because the activity is started from a Context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Specify the subscription that will be used to make the call.
        intent.putExtra("subscription", simId);
        
        intent.putExtra("Bluetooth", "true");
        
        if (isUssdNumber(phoneNumber)) {
        } else {
        }

        context.startActivity(intent);
        return;
    }
    
    /**
     * Example: "*100#" gives true; "*#" gives false because its length is only 2.
     */
    private static boolean isUssdNumber(String phoneNumber) {
        return phoneNumber != null && phoneNumber.length() > 2 &&
                phoneNumber.charAt(0) == '*' && phoneNumber.charAt(phoneNumber.length() - 1) == '#';
    }

    @Override
    public void startListen(IMultiSimPhoneStateListener listener) {

        logger.d("QcTelephonyManager.startListen");

        synchronized(listenerMonitor) {

            // A non-null qcListener1 means listening is active; a second call, even with another
            // listener, keeps the first one.
            if (qcListener1 != null) {
                // already listening
                return;
            }
            // create listeners for each SIM
            multiSimListener = listener;
            // The constructor throws when the subscription field cannot be set; both listeners are
            // then cleared so a later call can try again.
            try { 
                qcListener1 = new QualcommPhoneStateListener(SIM1_ID);
                qcListener2 = new QualcommPhoneStateListener(SIM2_ID);
            }
            catch(Exception e) {
                logger.e("QcPhoneStateListener.startListen: " + e, e);
                qcListener1 = null;
                qcListener2 = null;
                return;
            }
            // Registers for service state, call state and signal strength on each SIM; the return
            // value is ignored.
            invokeMethod2(listen, qcListener1, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS,  0);
            invokeMethod2(listen, qcListener2, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS,  0);

        }
    }

    @Override
    public void stopListen() {
        
        logger.d("QcTelephonyManager.stopListen");

        synchronized(listenerMonitor) {

            // multiSimListener is cleared first, so a callback arriving while unregistering finds
            // null and drops the event.
            if (qcListener1 != null) {
                multiSimListener = null;
                invokeMethod2(listen, qcListener1, PhoneStateListener.LISTEN_NONE,  0);
                invokeMethod2(listen, qcListener2, PhoneStateListener.LISTEN_NONE,  0);
                qcListener1 = null;
                qcListener2 = null;
            }

        }
    }

    /**
     * Boxes the int, invokes on the stored service and casts the result unchecked; any exception
     * is logged and the given default returned.
     */
    private <T> T invokeMethod(Method m, int param, T defaultRetValue) {
        try {
            defaultRetValue = (T)m.invoke(telephonyManager, new Object[] {Integer.valueOf(param)});
        }
        catch (Exception e) {
            logger.e("QcTelephonyManager: failed to call " + m.getName() + " method: " + e, e);
        }
        return defaultRetValue;
    }

    /**
     * Same as invokeMethod but passes an object and an int, as listen needs.
     */
    private <Q,T> T invokeMethod2(Method m, Q param1, int param2, T defaultRetValue) {
        try {
            defaultRetValue = (T)m.invoke(telephonyManager, new Object[] {param1, Integer.valueOf(param2)});
        }
        catch (Exception e) {
            logger.e("QcTelephonyManager: failed to call " + m.getName() + " method: " + e, e);
        }
        return defaultRetValue;
    }

    /**
     * Inner class so that each instance can reach the reflected field and the shared
     * multiSimListener.
     */
    private class QualcommPhoneStateListener extends PhoneStateListener {


        private final int simId;

        QualcommPhoneStateListener(int subscription) throws Exception {
            // Must run before the listener is passed to listen, since the service reads the
            // subscription at registration.
            phoneStateListenerSubscription.set(this, subscription);
            simId = subscription;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            logger.d("QcTelephonyManager.onServiceStateChanged: simId=" + simId + " serviceState=" + serviceState);
            // Copied into a local so that stopListen clearing the field between the check and the
            // call cannot cause a NullPointerException.
            final IMultiSimPhoneStateListener l = multiSimListener;
            if (l != null) {
                // simId is passed both as SIM id and as slot, which are equal here.
                l.onServiceStateChanged(simId, simId, serviceState);
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            logger.d("QcTelephonyManager.onCallStateChanged: simId=" + simId + " state=" + state + " incomingNumber=" + incomingNumber);
            final IMultiSimPhoneStateListener l = multiSimListener;
            if (l != null) {
                l.onCallStateChanged(simId, simId, state, incomingNumber);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            logger.d("QcTelephonyManager.onSignalStrengthsChanged: simId=" + simId + " signalStrength=" + signalStrength);
            final IMultiSimPhoneStateListener l = multiSimListener;
            if (l != null) {
                l.onSignalStrengthsChanged(simId, simId, signalStrength);
            }
        }

    }

}
