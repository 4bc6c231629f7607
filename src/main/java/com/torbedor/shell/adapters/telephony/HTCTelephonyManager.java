/*
 * Adapts a vendor dual-SIM telephony API, reached only through reflection, to the multi-SIM
 * interface. createInstance checks a vendor build flag, then looks up extended TelephonyManager
 * methods and a vendor settings getter. Any missing class, field or method makes it return null,
 * so callers get either a fully wired instance or nothing. Internal SIM ids 1 and 2 are translated
 * into different vendor numbers depending on the API: one pair for the ICC state query, another
 * for network queries, call-log values and callbacks. startListen and stopListen manage a single
 * HTCPhoneStateListener under listenerMonitor, and its callbacks convert vendor ids back before
 * forwarding.
 */
package com.torbedor.shell.adapters.telephony;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.torbedor.util.log.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 
 * TelephonyManager that supports HTC multi-sim API
 *
 */
class HTCTelephonyManager implements IMultiSimTelephonyManager
{
	/**
	 * Internal ids returned by getSimIds and accepted by the public methods; the vendor methods
	 * expect other numbers, so each call translates.
	 */
	public static int SIM1_ID = 1;
	public static int SIM2_ID = 2;

	/**
	 * The ICC state query uses its own numbering: getSimState sends SIM2 as 3 here, not the 5 used
	 * by the network queries.
	 */
	private static int SIM1_ID_FOR_GET_ICC_STATE = 1;
	private static int SIM2_ID_FOR_GET_ICC_STATE = 3;
	/**
	 * Shared by network queries, call-log decoding and callback conversion: internal 1 maps to 1
	 * and internal 2 maps to 5, in both directions.
	 */
	private static int SIM1_ID_FOR_OTHER_API = 1;
	private static int SIM2_ID_FOR_OTHER_API = 5;

	/**
	 * createInstance accepts only these two build-flag values; any other value makes it return
	 * null.
	 */
	private static short FLAG_HTC_DESIRE_V = 0xE3;
	private static short FLAG_HTC_DESIRE_SV = 0x66;
	
	private static Logger logger = OperatorAdapterAndroid.logger;
	
	private final Context				context;
	private final ContentResolver		contentResolver;
	private final TelephonyManager		telephonyManager;

	/**
	 * Serialises startListen and stopListen so that registering, unregistering and the htcListener
	 * check happen as one step.
	 */
	private final Object		listenerMonitor = new Object();
	private IMultiSimPhoneStateListener	multiSimListener;
	/**
	 * Non-null exactly while registered with the platform; startListen and stopListen use it as
	 * the listening flag.
	 */
	private HTCPhoneStateListener	htcListener;

	// Methods
	private final Method			getIccState;
	private final Method			getNetworkTypeExt;
	private final Method			getNetworkOperatorNameExt;
	private final Method			dialWithoutDelay;
	
	// HtcWrapSettings.System.getString
	private final Method			htcSettingsGetString;
	
	/**
	 * Private so that instances come only from createInstance, which supplies every Method only
	 * after all lookups succeed.
	 */
	private HTCTelephonyManager(Context context, TelephonyManager telephonyManager,
			Method getIccState, Method getNetworkTypeExt, Method getNetworkOperatorNameExt, Method dialWithoutDelay,
			Method htcSettingsGetString)
	{
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.telephonyManager = telephonyManager;
		this.getIccState = getIccState;
		this.getNetworkTypeExt = getNetworkTypeExt;
		this.getNetworkOperatorNameExt = getNetworkOperatorNameExt;
		this.dialWithoutDelay = dialWithoutDelay;
		
		this.htcSettingsGetString = htcSettingsGetString;
	}

	/**
	 * Never throws: a wrong build flag, a null telephony service or any failed lookup is logged
	 * and yields null.
	 */
	static HTCTelephonyManager createInstance(Context context)
	{
		try
		{
			final ClassLoader cl = ClassLoader.getSystemClassLoader();

			// Reads a static field, hence the null target; a missing class or field throws into
			// the catch below.
			final short htcDeviceFlag = cl.loadClass("com.htc.htcjavaflag.HtcBuildFlag").getField("Htc_DEVICE_flag").getShort(null);
			// A flag matching neither constant is logged in hex and rejected before any method
			// lookup.
			if ( !(htcDeviceFlag == FLAG_HTC_DESIRE_V || htcDeviceFlag == FLAG_HTC_DESIRE_SV) )
			{
			    logger.w("HTCTelephonyManager.createInstance: unexpected HTC device flag: 0x" + Integer.toHexString(htcDeviceFlag));
			    return null;
			}
			
			final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null)
				return null;
			
			// Methods are looked up on the runtime class rather than TelephonyManager, so methods
			// that exist only on a vendor subclass are found; a missing one throws
			// NoSuchMethodException and creation fails.
			final Class<?> tmClass = telephonyManager.getClass();
			logger.d("HTCTelephonyManager.createInstance: loaded class: " + tmClass);

            final Method getIccState = tmClass.getMethod("getIccState", int.class);
            logger.d("HTCTelephonyManager.createInstance: found method: getIccState(int)");

            final Method getNetworkTypeExt = tmClass.getMethod("getNetworkTypeExt", int.class);
            logger.d("HTCTelephonyManager.createInstance: found method: getNetworkTypeExt(int)");

            final Method getNetworkOperatorNameExt = tmClass.getMethod("getNetworkOperatorNameExt", int.class);
            logger.d("HTCTelephonyManager.createInstance: found method: getNetworkOperatorNameExt(int)");

            final Method dialWithoutDelay = tmClass.getMethod("dialWithoutDelay", Intent.class);
            logger.d("HTCTelephonyManager.createInstance: found method: dialWithoutDelay(Intent)");
			
			// Loading HTC wrap settings class and method
			
			final Class<?> htcSettingsClass = cl.loadClass("com.htc.wrap.android.provider.HtcWrapSettings$System");
			logger.d("HTCTelephonyManager.createInstance: loaded class: " + htcSettingsClass);
			
			// A static method, so getUserSimName later invokes it with a null target.
			final Method htcSettingsGetString = htcSettingsClass.getMethod("getString", ContentResolver.class, String.class);
			logger.d("HTCTelephonyManager.createInstance: found method: getString(ContentResolver,String)");
			
			return new HTCTelephonyManager(context, telephonyManager, 
					getIccState, getNetworkTypeExt, getNetworkOperatorNameExt, dialWithoutDelay,
					htcSettingsGetString);
		}
		catch (Exception e)
		{
			logger.d("HTCTelephonyManager.createInstance: this is not HTC dual-sim: " + e);
		}
		
		return null;
	}
	
	public boolean isMultiSim()
	{
		return true;
	}
	
	/**
	 * SIM1 is probed first. If its state is anything but READY, SIM2 is chosen without checking
	 * SIM2. This includes the 0 that a failed reflective call returns.
	 */
	public int getDefaultSimId()
	{
		// Default SIM-card is the SIM in SIM1 slot
		int defaultSimId = SIM1_ID;
		// If SIM1 is not ready, default SIM is in SIM2
		if (getSimState(defaultSimId) != TelephonyManager.SIM_STATE_READY)
			defaultSimId = SIM2_ID;

		logger.d("HTCTelephonyManager.getDefaultSimId: defaultSimId=" + defaultSimId);
		
		return defaultSimId;
	}
	
	public boolean hasSystemSimPickerDialog()
	{
		return false;
	}

	/**
	 * Names the call-log column whose raw values decodeSimIdFromCallLog turns into internal ids.
	 */
	public String getSimIdForCallLogColumn()
	{
		return "phone_type";
	}
	
	public boolean needDecodeSimIdsFromCallLog()
	{
		return true;
	}

	/**
	 * Example: 5 becomes 2 and 1 stays 1. Any other value, such as 3, is logged and returned
	 * unchanged.
	 */
	public int decodeSimIdFromCallLog(int simIdColumnValue)
	{
		int simId = simIdColumnValue;
		// convert from certain HTC-specific values to internal values
		if (simIdColumnValue == SIM1_ID_FOR_OTHER_API)
			simId = SIM1_ID;
		else if (simIdColumnValue == SIM2_ID_FOR_OTHER_API)
			simId = SIM2_ID;
		else
			logger.w("HTCTelephonyManager.decodeSimIdFromCallLog: unexpected value: " + simIdColumnValue);

		return simId;
	}

	/**
	 * Empties the caller's list, then adds 1 and 2 in that order.
	 */
	public void getSimIds(ArrayList<Integer> outSimIds)
	{
		outSimIds.clear();
		outSimIds.add(SIM1_ID);
		outSimIds.add(SIM2_ID);
	}
	
	/**
	 * Example: simId 2 becomes slot 3 for getIccState. Unknown ids are passed through unchanged,
	 * and a reflective failure yields 0.
	 */
	public int getSimState(int simId)
    {
        logger.d("HTCTelephonyManager.getSimState: simId=" + simId);
        int slot;
        if (simId == SIM1_ID)
            slot = SIM1_ID_FOR_GET_ICC_STATE;
        else if (simId == SIM2_ID)
            slot = SIM2_ID_FOR_GET_ICC_STATE;
        else
        {
            logger.w("HTCTelephonyManager.getSimState: unsupported simId=" + simId);
            slot = simId;
        }
        return invokeMethod(getIccState, slot, 0); 
    }

	/**
	 * The simId is only logged; the result is the device-wide phone type.
	 */
	public int getPhoneType(int simId)
	{
		logger.d("HTCTelephonyManager.getPhoneId: simId=" + simId);
		
		return telephonyManager.getPhoneType();
	}

	/**
	 * Example: simId 2 is sent as 5; a failure yields 0.
	 */
	public int getNetworkType(int simId)
	{
		logger.d("HTCTelephonyManager.getNetworkType: simId=" + simId);

		int slot;
        if (simId == SIM1_ID)
            slot = SIM1_ID_FOR_OTHER_API;
        else if (simId == SIM2_ID)
            slot = SIM2_ID_FOR_OTHER_API;
        else
        {
        	logger.w("HTCTelephonyManager.getNetworkType: unsupported simId=" + simId);
            slot = simId;
        }
        return invokeMethod(getNetworkTypeExt, slot, 0);
	}

	/**
	 * Same mapping as getNetworkType; a reflective failure yields null.
	 */
	public String getNetworkOperatorName(int simId)
	{
		logger.d("HTCTelephonyManager.getNetworkOperatorName: simId=" + simId);

		int slot;
        if (simId == SIM1_ID)
            slot = SIM1_ID_FOR_OTHER_API;
        else if (simId == SIM2_ID)
            slot = SIM2_ID_FOR_OTHER_API;
        else
        {
        	logger.w("HTCTelephonyManager.getNetworkOperatorName: unsupported simId=" + simId);
            slot = simId;
        }
        return (String)invokeMethod(getNetworkOperatorNameExt, slot, null);
	}
	
	/**
	 * Looks up the user-assigned SIM name under a per-slot settings key. Ids other than 1 and 2
	 * return null without a lookup, and an invocation failure is logged and also yields null.
	 */
	public String getUserSimName(int simId)
	{
		String key = null;
		if (simId == SIM1_ID)
			key = "slot_1_user_text";
		else if (simId == SIM2_ID)
			key = "slot_2_user_text";

		String result = null;
		if (key == null)
		{
			logger.w("HTCTelephonyManager.getUserSimName: unexpected simId=" + simId);
		}
		else 
		{
			// Dual-SIM settings
			try
			{
				result = (String)htcSettingsGetString.invoke(null, contentResolver, key);
			}
			catch (Exception e)
			{
				logger.e("HTCTelephonyManager.getUserSimName: failed to invoke HTCSettings.getString: " + e, e);
			}
			logger.d("HTCTelephonyManager.getUserSimName: simId=" + simId + " name=" + result);
		}
		
		return result;
	}

	/**
	 * Slot and SIM id are treated as the same number in both directions.
	 */
	public int getSimIdBySlot(int slot)
	{
		return slot;
	}

	public int getSlotBySimId(int simId)
	{
		return simId;
	}

	/**
	 * Returns null for every id; only getDefaultDeviceId reaches the platform.
	 */
	public String getDeviceId(int simId)
	{
		return null;
	}

	public String getDefaultDeviceId()
	{
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Any id other than 1 or 2 is replaced by SIM1 after a warning.
	 */
	public void callOnUIThread(String phoneNumber, int simId) 
	{
		logger.d("HTCTelephonyManager.callOnUIThread: phoneNumber=" + phoneNumber + " simId=" + simId);

		if (simId != SIM1_ID && simId != SIM2_ID)
		{
			logger.w("HTCTelephonyManager.callOnUIThread: unsupported simId=" + simId + "!!! Should be " + SIM1_ID + "  or " + SIM2_ID);
			logger.d("HTCTelephonyManager.callOnUIThread: using simId=" + SIM1_ID); 
			simId= SIM1_ID;
		}
		
		// HTC settings to call using the specific SIM
		Settings.System.putInt(contentResolver, "key_preferred_card", simId);					

		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// USSD codes go through the reflected dialWithoutDelay instead of startActivity; anything
		// it throws, Errors included, is caught as Throwable and logged.
		if (!isUssdNumber(phoneNumber))
		{
			context.startActivity(intent);
		}
		else
		{
			logger.d("HTCTelephonyManager.callOnUIThread: dialing USSD: " + phoneNumber);
			try
			{
				dialWithoutDelay.invoke(telephonyManager, intent);
			}
			catch (Throwable e)
			{
				logger.e("HTCTelephonyManager.callOnUIThread: failed to dial USSD: " + e, e);
			}
		}
	}
    
    /**
     * Example: "*100#" counts as USSD. "*#" does not, because the length must exceed 2, and null
     * returns false.
     */
    private static boolean	isUssdNumber(String phoneNumber)
    {
        return phoneNumber != null &&
                phoneNumber.length() > 2 &&
                phoneNumber.charAt(0) == '*' &&
                phoneNumber.charAt(phoneNumber.length() - 1) == '#';
    }

    @Override
	public void startListen(final IMultiSimPhoneStateListener multiSimListener)
	{
		logger.d("HTCTelephonyManager.startListen");
		
		synchronized (listenerMonitor)
		{
			// A second startListen while already listening is ignored, so the first listener stays
			// and the new argument is dropped.
			if (this.htcListener == null)
			{
				this.multiSimListener = multiSimListener;
				// A new instance for each registration; stopListen unregisters this same object
				// and then forgets it.
				htcListener = new HTCPhoneStateListener();
		    	telephonyManager.listen(htcListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);	
			}
		}
	}

	@Override
	public void stopListen()
	{
		logger.d("HTCTelephonyManager.stopListen");
		
		synchronized (listenerMonitor)
		{
			// Does nothing when not listening.
			if (htcListener != null)
			{
				// Cleared before unregistering so that callbacks still in flight drop their
				// events.
				multiSimListener = null;
				telephonyManager.listen(htcListener, PhoneStateListener.LISTEN_NONE);
				htcListener = null;
			}
		}
	}
	
	/**
	 * Any exception from invoke, including a wrapped InvocationTargetException, is logged and
	 * replaced by defaultRetValue. The cast to T is unchecked.
	 */
	private <T> T invokeMethod(Method m, int param, T defaultRetValue)
	{
        try
        {
            return (T)m.invoke(telephonyManager, param);
        }
        catch (Exception e)
        {
            logger.e("HTCTelephonyManager: failed to call " + m.getName() + " method: " + e, e);
            return defaultRetValue;
        }
	}

	/**
	 * Maps callback ids 1 to 1 and 5 to 2. Any other value becomes 1 with a warning, so no event
	 * is dropped for an unknown id.
	 */
	private static int convertCallbackSimId(int simId)
	{
		if (simId == SIM1_ID_FOR_OTHER_API)
			return SIM1_ID;
		else if (simId == SIM2_ID_FOR_OTHER_API)
			return SIM2_ID;
		else
		{
			logger.w("HTCTelephonyManager.convertCallbackSimId: unexpected simId=" + simId + ", converting to " + SIM1_ID);
			return SIM1_ID;
		}
	}
	
	/**
	 * Each Ext callback takes a trailing vendor SIM id, reads multiSimListener once, and forwards
	 * only if it is non-null.
	 */
	private class HTCPhoneStateListener extends PhoneStateListener
	{
        public void onServiceStateChangedExt(ServiceState serviceState, int simId)
        {
    		logger.d("HTCTelephonyManager.onServiceStateChangedExt: simId=" + simId + " serviceState=" + serviceState);

        	final IMultiSimPhoneStateListener listener = multiSimListener;
        	if (listener != null)
        	{
        		// Converted only after the null check, then passed as both the absolute and the
        		// plain id.
        		simId = convertCallbackSimId(simId);
        		listener.onServiceStateChanged(simId, simId, serviceState);
        	}
        }

        public void onCallStateChangedExt(int state, String incomingNumber, int simId)
        {
    		logger.d("HTCTelephonyManager.onCallStateChangedExt: simId=" + simId + " state=" + state + " incomingNumber=" + incomingNumber);

        	final IMultiSimPhoneStateListener listener = multiSimListener;
        	if (listener != null)
        	{
        		simId = convertCallbackSimId(simId);
        		listener.onCallStateChanged(simId, simId, state, incomingNumber);
        	}
        }

        public void onSignalStrengthsChangedExt(SignalStrength signalStrength, int simId)
        {
    		logger.d("HTCTelephonyManager.onSignalStrengthsChangedExt: simId=" + simId + " signalStrength=" + signalStrength);
    		
        	final IMultiSimPhoneStateListener listener = multiSimListener;
        	if (listener != null)
        	{
        		simId = convertCallbackSimId(simId);
        		listener.onSignalStrengthsChanged(simId, simId, signalStrength);
        	}
        }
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
