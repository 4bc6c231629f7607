/*
 * Adapts MediaTek dual-SIM telephony to IMultiSimTelephonyManager by calling vendor methods
 * through reflection on the platform TelephonyManager and on a SIMInfo class. createInstance
 * checks a system setting and looks up every reflective handle, then init test-calls the per-slot
 * queries for slots 0 and 1, and the factory returns null when any of this fails. Queries go
 * through invokeMethod, which returns a fallback value when the call fails. startListen registers
 * one OneSimListener per slot, and each one forwards its callbacks to the single shared
 * multiSimListener until stopListen. The status bar SIM indicator methods are optional; showing
 * the indicator registers a receiver that shows it again whenever a default-SIM broadcast arrives.
 */
package com.torbedor.shell.adapters.telephony;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.torbedor.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

class MediatekGeminiTelephonyManager implements IMultiSimTelephonyManager {
	/**
	 * Shares the adapter-wide logger, so all output from this class goes to the same log as
	 * OperatorAdapterAndroid.
	 */
	private static Logger logger = OperatorAdapterAndroid.logger;

	/**
	 * Name of the intent extra that carries the SIM id for an outgoing call. callOnUIThread picks
	 * between this one and the next by mediatekVersion.
	 */
	private static final String EXTRA_SIM_ID_2_X = "simId";
	private static final String EXTRA_SIM_ID_4_X = "com.android.phone.extra.slot";


	/**
	 * Version codes are compared only for equality, so their numeric values carry no ordering.
	 */
	private static final int MEDIATEK_VERSION_2_X = 1;
	private static final int MEDIATEK_VERSION_2_3_5 = 2;
	private static final int MEDIATEK_VERSION_4_X = 3;

	private final Context context;
	private final TelephonyManager telephonyManager;

	/**
	 * These reflective handles are never null once an instance exists, because createInstance
	 * builds one only after every lookup has succeeded.
	 */
	private final Method hasIccCardGemini;
	private final Method getSimStateGemini;
	private final Method getSimOperatorNameGemini;
	private final Method getNetworkTypeGemini;
	private final Method getPhoneTypeGemini;
	private final Method listenGemini;
	private final Method getSimInfoBySlot;
	private final Field simInfo_mDisplayName;
	private final Method getIdBySlot;
	private final Method getSlotById;
    private final Method getDeviceId;

	/**
	 * Holds one listener per slot while listening, and is empty otherwise. It is also the lock
	 * that startListen and stopListen use.
	 */
	private final ArrayList<OneSimListener> listeners = new ArrayList<OneSimListener>();
	
	private final int mediatekVersion;
	
	/**
	 * OneSimListener callbacks read this field without the lock. Each callback copies it to a
	 * local before the null check, so a concurrent stopListen cannot cause a null dereference.
	 */
	private IMultiSimPhoneStateListener multiSimListener;

    /**
     * Status bar service and its indicator methods. They stay null when lookup fails, and
     * isSimIndicatorSupported then reports false.
     */
    Object statusbarService;
    private Method showSimIndicator = null;
    private Method hideSimIndicator = null;
    /**
     * Component whose indicator is currently shown, kept so updateSimIndicator can show it again.
     * It is null while hidden.
     */
    ComponentName simIndicatorComponentName;
    /**
     * Prevents the default-SIM receiver from being registered twice across repeated
     * showSimIndicator calls.
     */
    private boolean receiverRegistered = false;

    /**
     * Fires on default-SIM change broadcasts and refreshes the indicator through
     * updateSimIndicator.
     */
    private BroadcastReceiver broadcastReceiverDualSim = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSimIndicator();
        }
    };

	/**
	 * Returns a ready manager only when the setting exists, every reflective member resolves and
	 * init succeeds; every other path ends in null.
	 */
	static MediatekGeminiTelephonyManager createInstance(Context context) {
		logger.d("MediatekGemini: checking if this phone is dual-sim Mediatek Geminig type...");
		
		// -1 is the fallback when the setting is absent, and it is taken to mean the device is not
		// a Gemini device.
		int mode = Settings.System.getInt(context.getContentResolver(), "dual_sim_mode_setting", -1);
		logger.d("MediatekGemini: dual_sim_mode_setting=" + mode);
		if (mode != -1) {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				Class<? extends TelephonyManager> tmClass = tm.getClass();
				logger.d("MediatekGemini: TelephonyManager class: " + tmClass);
				try {
					Method hasIccCardGemini = tmClass.getMethod("hasIccCardGemini", new Class[] { int.class });
					logger.d("MediatekGemini: found hasIccCardGemini(int) method");

					Method getSimStateGemini = tmClass.getMethod("getSimStateGemini", new Class[]{int.class});
					logger.d("MediatekGemini: found getSimStateGemini(int) method");

					Method getSimOperatorNameGemini = tmClass.getMethod("getSimOperatorNameGemini", new Class[]{int.class});
					logger.d("MediatekGemini: found getSimOperatorNameGemini(int) method");
					
					Method getNetworkTypeGemini = tmClass.getMethod("getNetworkTypeGemini", new Class[]{int.class});
					logger.d("MediatekGemini: found getNetworkTypeGemini(int) method");
					
					Method getPhoneTypeGemini = tmClass.getMethod("getPhoneTypeGemini", new Class[]{int.class});
					logger.d("MediatekGemini: found getPhoneTypeGemini(int) method");

					Method listenGemini = tmClass.getMethod("listenGemini", new Class[]{PhoneStateListener.class, int.class, int.class});
					logger.d("MediatekGemini: found listenGemini(PhoneStateListener,int,int) method");
					
					// Loaded through the system class loader; the next four lookups all depend on
					// this class.
					Class simInfoClass = ClassLoader.getSystemClassLoader().loadClass("android.provider.Telephony$SIMInfo"); 
					logger.d("MediatekGemini: loaded class: " + simInfoClass);

					Field simInfo_mDisplayName_Field = simInfoClass.getField("mDisplayName");
					logger.d("MediatekGemini: found SIMInfo.mDisplayName field");

					Method getSimInfoBySlot = simInfoClass.getMethod("getSIMInfoBySlot", new Class[] { Context.class, int.class } );
					logger.d("MediatekGemini: found getSimInfoBySlot method");

					Method getIdBySlot = simInfoClass.getMethod("getIdBySlot", new Class[] { Context.class, int.class } );
					logger.d("MediatekGemini: found getIdBySlot method");

					// getSlotById takes a long id, while getIdBySlot takes an int slot. The
					// callers below convert between the two.
					Method getSlotById = simInfoClass.getMethod("getSlotById", new Class[] { Context.class, long.class } );
					logger.d("MediatekGemini: found getSlotById method");

                    Method getDeviceId = tmClass.getMethod("getDeviceIdGemini", new Class[] { int.class } );
                    logger.d("MediatekGemini: found getDeviceId method");

					MediatekGeminiTelephonyManager manager = new MediatekGeminiTelephonyManager(context, tm, hasIccCardGemini, getSimStateGemini, getSimOperatorNameGemini, getNetworkTypeGemini, getPhoneTypeGemini, listenGemini, getSimInfoBySlot, simInfo_mDisplayName_Field, getIdBySlot, getSlotById, getDeviceId);
					// Construction alone proves nothing about the handles; init actually invokes
					// the query methods for both slots.
					if (manager.init()) {
						return manager;
					}
					logger.w("MediatekGemini: failed to initialize Mediatek Gemini Telephony Manager");
				}
				catch (Exception e) {
					logger.d("MediatekGemini: " + e);
					logger.d("MediatekGemini: this is NOT dual-sim Mediatek Gemini device");
				}
			}
		}
		return null;
	}
	
	private MediatekGeminiTelephonyManager(Context context, TelephonyManager telephonyManager, Method hasIccCardGemini, Method getSimStateGemini, Method getSimOperatorNameGemini, Method getNetworkTypeGemini, Method getPhoneTypeGemini, Method listenGemini, Method getSimInfoBySlot, Field simInfo_mDisplayName, Method getIdBySlot, Method getSlotById, Method getDeviceId) {
		this.context = context;
		this.telephonyManager = telephonyManager;
		this.hasIccCardGemini = hasIccCardGemini;
		this.getSimStateGemini = getSimStateGemini;
		this.getSimOperatorNameGemini = getSimOperatorNameGemini;
		this.getNetworkTypeGemini = getNetworkTypeGemini;
		this.getPhoneTypeGemini = getPhoneTypeGemini;
		this.listenGemini = listenGemini;
		this.getSimInfoBySlot = getSimInfoBySlot;
		this.simInfo_mDisplayName = simInfo_mDisplayName;
		this.getIdBySlot = getIdBySlot;
		this.getSlotById = getSlotById;
        this.getDeviceId = getDeviceId;

		logger.d("MediatekGemini.Ctor: Android version: " + Build.VERSION.SDK);
		// API 14 and above gives 4_X and below API 10 gives 2_X. For API 10 to 13 the release
		// string decides: "2.3.5" parses to 2/3/5 and gives 2_3_5, while "2.3.4" keeps 2_X.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.mediatekVersion = MEDIATEK_VERSION_4_X;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.mediatekVersion = MEDIATEK_VERSION_2_X;
		}
		else {
			int version = MEDIATEK_VERSION_2_X;
			AndroidVersion androidVersion = parseAndroidVersion(Build.VERSION.RELEASE);
			// An unparsable release string leaves the default 2_X.
			if (androidVersion != null) {
				if (androidVersion.major == 2) {
					if (androidVersion.minor > 3 || (androidVersion.minor == 3 && androidVersion.update >= 5)) {
						version = MEDIATEK_VERSION_2_3_5;
					}
				}
			}
			this.mediatekVersion = version;
		}
	}

	/**
	 * Plain holder; any part missing from the version string stays 0.
	 */
	static class AndroidVersion {
		int major, minor, update;

		@Override
		public String toString() {
			return "AndroidVersion(" + major + "." + minor + "." + update + ")";
		}
	}

	static AndroidVersion parseAndroidVersion(String androidVersion) {
		if (androidVersion == null || androidVersion.length() == 0)
			return null;

		AndroidVersion v = new AndroidVersion();

		int count = 0;
		final int len = androidVersion.length();
		for (int k = 0; k < len;) {
			final int l = androidVersion.indexOf('.', k);
			// When no dot remains, the segment runs to the end of the string.
			final int end = (l == -1) ? len : l;

			String number = androidVersion.substring(k, end);

			final int numberInt;
			try {
				numberInt = Integer.parseInt(number);
			}
			catch (Exception ex) {
				return null;
			}

			count++;
			if (count == 1) {
				v.major = numberInt;
			} else if (count == 2) {
				v.minor = numberInt;
			} else if (count == 3) {
				v.update = numberInt;
				return v;
			}

			// Skips past the dot. For the last segment end equals len, so k becomes len + 1 and
			// the loop ends.
			k = end + 1;
		}

		return v;
	}

	/**
	 * The else-if chain stops at the first failed call, so later methods are not tried.
	 * listenGemini, the SIMInfo methods and getDeviceIdGemini are not test-called here.
	 */
	private boolean init() {
		logger.d("MediatekGemini.init >>>");

		boolean ok = true;
		if (!checkInvokeMethod(hasIccCardGemini, 0))
			ok = false;
		else if (!checkInvokeMethod(hasIccCardGemini, 1))
			ok = false;
		else if (!checkInvokeMethod(getSimStateGemini, 0))
			ok = false;
		else if (!checkInvokeMethod(getSimStateGemini, 1))
			ok = false;
		else if (!checkInvokeMethod(getSimOperatorNameGemini, 0))
			ok = false;
		else if (!checkInvokeMethod(getSimOperatorNameGemini, 1))
			ok = false;
		else if (!checkInvokeMethod(getNetworkTypeGemini, 0))
			ok = false;
		else if (!checkInvokeMethod(getNetworkTypeGemini, 1))
			ok = false;
		else if (!checkInvokeMethod(getPhoneTypeGemini, 0))
			ok = false;
		else if (!checkInvokeMethod(getPhoneTypeGemini, 1))
			ok = false;

		if (ok) {
			logger.d("MediatekGemini.init <<< all methods OK");
		}
		else {
			logger.w("MediatekGemini.init <<< init FAILED");
		}
        // Runs whatever ok is. Indicator support is optional and does not affect the result.
        initIndicatorMethods();
		return ok;
	}

    private void initIndicatorMethods() {
        try {
            statusbarService = context.getSystemService("statusbar");
            if (statusbarService == null) {
                logger.w("MediatekGemini.initIndicatorMethods: cannot create statusbar service");
            }
            else {
                Class sbClass = statusbarService.getClass();
                // Two method-name spellings are tried. If both fail, the outer catch logs the
                // error. Support needs both handles non-null, so one stray handle left from the
                // first attempt still counts as unsupported.
                try {
                    showSimIndicator = sbClass.getMethod("showSimIndicator", ComponentName.class, String.class);
                    hideSimIndicator = sbClass.getMethod("hideSimIndicator", ComponentName.class);
                }catch (Exception e) {
                    showSimIndicator = sbClass.getMethod("showSIMIndicator", ComponentName.class, String.class);
                    hideSimIndicator = sbClass.getMethod("hideSIMIndicator", ComponentName.class);
                }

            }
        }catch (Exception e) {
            logger.w("MediatekGemini.initIndicatorMethods error", e.toString());
        }
    }

	@Override
	public boolean isMultiSim() {
		return true;
	}

	@Override
	public int getDefaultSimId() {
		// Slot 0 is the default, matching the first id in getSimIds.
		return 0;
	}
	
	@Override
	public String getSimIdForCallLogColumn() {
		// Call log ids are stored as-is, which is why decoding is the identity.
		return "simid";
	}
	
	@Override
	public boolean needDecodeSimIdsFromCallLog() {
		return false;
	}
	
	@Override
	public int decodeSimIdFromCallLog(int simIdFromCallLog) {
		return simIdFromCallLog;
	}

	@Override
	public boolean hasSystemSimPickerDialog() {
		// Only the 4_X generation reports a system SIM picker dialog.
		return (mediatekVersion == MEDIATEK_VERSION_4_X);
	}

	@Override
	public int getSimIdBySlot(int slot) {
		try {
			// Static SIMInfo method, hence the null receiver. It returns a Long that is narrowed
			// to int. On failure it returns 0, which OneSimListener treats as an id that still
			// needs resolving.
			return (int) ((Long)getIdBySlot.invoke(null, context, slot)).longValue();
		}
		catch (Exception e) {
			logger.e("MediatekGemini.getIdBySlot: failed to get sim id: " + e, e);
			return 0;
		}
	}

	@Override
	public int getSlotBySimId(int simId) {
		try {
			// The long widening matches the looked-up (Context, long) signature. Failure yields
			// -1.
			return ((Integer)getSlotById.invoke(null, context, (long) simId)).intValue();
		}
		catch (Exception e) {
			logger.e("MediatekGemini.getSlotById: failed to get sim id: " + e, e);
			return -1;
		}
	}

	@Override
	public void getSimIds(ArrayList<Integer> out_simIds) {
		// Always reports the fixed ids 0 and 1, without asking SIMInfo.
		out_simIds.clear();
		out_simIds.add(0);
		out_simIds.add(1);
	}
	
	@Override
	public String getDeviceId(int simId) {
	    // The simId is passed to the vendor method unchanged. The result is null if the call
	    // fails.
	    return invokeMethod(getDeviceId, simId, null);
	}

    @Override
    public String getDefaultDeviceId() {
        // Device id from the platform, without the per-SIM variant.
        return telephonyManager.getDeviceId();
    }
	@Override
	public int getSimState(int simId) {
		logger.d("MediatekGemini.getSimState: simId=" + simId);
		// Unboxes the Integer result, or falls back to SIM_STATE_UNKNOWN. The two methods below
		// follow the same pattern with their own fallbacks.
		return invokeMethod(getSimStateGemini, simId, TelephonyManager.SIM_STATE_UNKNOWN).intValue();
	}

	@Override
	public int getPhoneType(int simId) {
		logger.d("MediatekGemini.getPhoneType: simId=" + simId);
		return invokeMethod(getPhoneTypeGemini, simId, TelephonyManager.PHONE_TYPE_NONE).intValue();
	}
	
	@Override
	public int getNetworkType(int simId) {
		logger.d("MediatekGemini.getNetworkType: simId=" + simId);
		return invokeMethod(getNetworkTypeGemini, simId, TelephonyManager.NETWORK_TYPE_UNKNOWN).intValue();
	}

	@Override
	public String getNetworkOperatorName(int simId) {
		logger.d("MediatekGemini.getNetworkOperatorName: simId=" + simId);
		return invokeMethod(getSimOperatorNameGemini, simId, null);
	}

	@Override
	public String getUserSimName(int simId) {
		logger.d("MediatekGeminig.getUserSimName >>> simId=" + simId);
		// Converts the id to a slot first. A null SIMInfo makes Field.get throw, which is caught,
		// so the method returns null.
		final int slot = getSlotBySimId(simId);
		String userSimName = null;
		try {
			final Object simInfo = getSimInfoBySlot.invoke(null, context, slot);
			userSimName = (String)simInfo_mDisplayName.get(simInfo);
		}
		catch (Exception e) {
			logger.e("MediatekGemini.getUserSimName: failed to get SIMInfo: " + e, e);
		}
		logger.d("MediatekGeminig.getUserSimName <<< " + userSimName);
		return userSimName;
	}

	@Override
	public boolean isSimIndicatorSupported() {
		return (showSimIndicator != null && hideSimIndicator != null);
	}

	@Override
	public void callOnUIThread(String phoneNumber, int simId) {
		logger.d("MediatekGemini.callOnUIThread: phoneNumber=" + phoneNumber + " simId=" + simId);
		// Any id other than 0 or 1 falls back to 0 instead of aborting the call.
		if (simId != 0 && simId != 1) {
			logger.w("MediatekGemini.callOnUIThread: unsupported simId=" + simId + "!!! Should be 0 or 1");
			simId = 0;
			logger.d("MediatekGemini.callOnUIThread: using simId=" + simId);
		}
		// On 2.3.5 the call is broadcast to the phone app rather than started as an activity.
		if (mediatekVersion == MEDIATEK_VERSION_2_3_5) {
			final String actionCallToPhoneApp = "out_going_call_to_phone_app";

			Intent intent = new Intent();
			intent.setAction(actionCallToPhoneApp);
			intent.putExtra("number", phoneNumber);
			intent.putExtra("launch_from_dialer", true);
			intent.putExtra("is_sip_call", false);

			intent.putExtra(EXTRA_SIM_ID_2_X, simId);

			context.sendBroadcast(intent);
		}
		else {
			//try to use CALL intent
			final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
			// Lets the activity start from a context that is not an activity.
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String simIdExtraName = null;
			// The extra is set only for 2_X and 4_X. On 2_3_5 this branch is never reached.
			if (mediatekVersion == MEDIATEK_VERSION_2_X) {
				simIdExtraName = EXTRA_SIM_ID_2_X;
			}
			else if (mediatekVersion == MEDIATEK_VERSION_4_X) {
				simIdExtraName = EXTRA_SIM_ID_4_X;
			}
			if (simIdExtraName != null) {
				callIntent.putExtra(simIdExtraName, simId);
			}

			context.startActivity(callIntent);
		}
	}
	
	@Override
	public void startListen(IMultiSimPhoneStateListener listener) {
		logger.d("MediatekGemini.startListen");
		// A non-empty list means listening is already active, so a second call is ignored and
		// keeps the first listener.
		synchronized (listeners) {
			if (listeners.size() > 0) {
				logger.w("MediatekGemini.startListen: already listening");
			}
			else {
				multiSimListener = listener;

				// Gemini devices have exactly two SIM slots
				final int COUNT_SLOTS = 2;
				for (int slot = 0; slot < COUNT_SLOTS; ++slot) {
					// Resolved once here. If it fails it is 0, and the listener tries again on
					// later callbacks.
					final int simid = getSimIdBySlot(slot);

					final OneSimListener l = new OneSimListener(simid, slot);
					logger.d("MediatekGemini.startListen slot: " + "%d, simid: %d", slot, simid);
					listeners.add(l);

					final int events = PhoneStateListener.LISTEN_SERVICE_STATE |
							PhoneStateListener.LISTEN_CALL_STATE |
							PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
					// Registers by slot; the parameter named simId in invokeListenGemini receives
					// the slot.
					invokeListenGemini(l, slot, events);
				}
			}
		}
	}
	
	@Override
	public void stopListen() {
		logger.d("MediatekGemini.stopListen");
		synchronized (listeners) {
			// Cleared before unregistering, so callbacks that arrive meanwhile are dropped.
			multiSimListener = null;
			for (OneSimListener l : listeners) {
				// LISTEN_NONE detaches each per-slot listener from its slot.
				invokeListenGemini(l, l.getSlot(), PhoneStateListener.LISTEN_NONE);
			}
			listeners.clear();
		}
	}
	
    @Override
    public void showSimIndicator(ComponentName componentName) {
        logger.d("showSimIndicator");
        if (isSimIndicatorSupported()) {
            try {
                logger.d("try invoke showSimIndicator");
                // Passes the fixed key "voice_call_sim_setting" as the second argument. The
                // component is stored only after the call succeeds.
                showSimIndicator.invoke(statusbarService, componentName, "voice_call_sim_setting");
                simIndicatorComponentName = componentName;
                if (!receiverRegistered) {
                    IntentFilter intentFilter = new IntentFilter("android.intent.action.SMS_DEFAULT_SIM");
                    intentFilter.addAction("android.intent.action.VOICE_CALL_DEFAULT_SIM");
                    intentFilter.addAction("android.intent.action.DATA_DEFAULT_SIM");
                    context.registerReceiver(broadcastReceiverDualSim, intentFilter);
                    receiverRegistered = true;
                }
            }catch (Exception e) {
                logger.d("Error in showSimIndicator: " + e.toString());
            }
        }

    }

   @Override
   public void hideSimIndicator(ComponentName componentName) {
       if (isSimIndicatorSupported()) {
           try {
               hideSimIndicator.invoke(statusbarService, componentName);
               simIndicatorComponentName = null;
               // Unregistering when not registered throws; the catch logs it, and the flag keeps
               // its old value.
               context.unregisterReceiver(broadcastReceiverDualSim);
               receiverRegistered = false;
           }catch (Exception e) {
               logger.d("Error in hideSimIndicator: " + e.toString());
           }
       }

    }
    /**
     * Copies the component first because hideSimIndicator clears the field. Hide then show
     * unregisters the receiver and registers it again, so it stays active afterwards.
     */
    private void updateSimIndicator() {
        if (simIndicatorComponentName != null) {
            ComponentName cn = simIndicatorComponentName;
            hideSimIndicator(cn);
            showSimIndicator(cn);
        }
    }

	/**
	 * The cast is unchecked, so a result of the wrong type fails at the caller, not inside this
	 * catch.
	 */
	private <T> T invokeMethod(Method m, int simId, T defaultRetValue) {
		try {
			return (T) m.invoke(telephonyManager, simId);
		}
		catch (Exception e) {
			logger.e("MediatekGemini: failed to call " + m.getName() + " method: " + e, e);
			return defaultRetValue;
		}
	}

	/**
	 * The result is discarded; the check only asks whether the call throws.
	 */
	private boolean checkInvokeMethod(Method m, int param1) {
		logger.d("MediatekGemini: checkInvoke: method=" + m.getName() + " param=" + param1);
		try {
			m.invoke(telephonyManager, param1);
			return true;
		}
		catch (Exception e) {
			logger.e("MediatekGemini: failed to call " + m.getName() + " method: " + e, e);
			return false;
		}
	}
	
	private boolean invokeListenGemini(PhoneStateListener listener, int simId, int events) {
		logger.d("MediatekGemini.invokeListenGemini: simId=" + simId + " events=0x" + Integer.toHexString(events));
		try {
			// Argument order (listener, events, slot) matches the (PhoneStateListener, int, int)
			// signature looked up in createInstance.
			listenGemini.invoke(telephonyManager, listener, events, simId);
			return true;
		}
		catch (Exception e) {
			logger.e("MediatekGemini.invokeListenGemini: " + e, e);
			return false;
		}
	} 
	
	/**
	 * One instance per slot. It forwards platform callbacks together with its slot and its current
	 * SIM id.
	 */
	class OneSimListener extends PhoneStateListener {
		/**
		 * Not final because the id is looked up again from the slot after registration.
		 */
		private int simId;
		private final int slot;

		OneSimListener(int simId, int slot) {
			super();
			this.simId = simId;
			this.slot = slot;
		}
		
		private void updateSimId() {
			simId = getSimIdBySlot(slot);
			logger.d("MediatekGemini.updateSimId: new simId=" + simId);
		}
		
		int	getSimId() {
			return simId;
		}

		int getSlot() {
			return slot;
		}
		
	    @Override
	    public void onServiceStateChanged(ServiceState serviceState) {
    		logger.d("MediatekGemini.onServiceStateChanged: simId=" + simId + " state: " + serviceState.getState() + " serviceState = "+ serviceState);
    		// Service-state changes always look up the id again; the other two callbacks do so
    		// only while it is still 0.
    		updateSimId();
    		
			// Local copy so a concurrent stopListen cannot null the field between the check and
			// the call.
			final IMultiSimPhoneStateListener l = multiSimListener;
			if (l != null) {
				l.onServiceStateChanged(slot, this.simId, serviceState);
			}
		}
	    
	    @Override
	    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
	    	logger.d("MediatekGemini.onSignalStrengthsChanged: simId=" + simId + " signalStrength=" + signalStrength);
	    	// 0 is the failure value of getSimIdBySlot, so the id is looked up again before
	    	// forwarding.
	    	if (simId == 0) {
	    		updateSimId();
	    	}
	    	
			final IMultiSimPhoneStateListener l = multiSimListener;
			if (l != null) {
				l.onSignalStrengthsChanged(slot, simId, signalStrength);
			}
	    }

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	    	logger.d("MediatekGemini.onCallStateChanged: simId=" + simId + " state=" + state + " incomingNumber=" + incomingNumber);
	    	// Same rule as for signal strengths: the id is looked up again only while it is still
	    	// 0.
	    	if (simId == 0) {
	    		updateSimId();
	    	}

			final IMultiSimPhoneStateListener l = multiSimListener;
			if (l != null) {
				l.onCallStateChanged(slot, simId, state, incomingNumber);
			}
	    }
	}
}
