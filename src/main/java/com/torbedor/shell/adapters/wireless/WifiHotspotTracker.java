/*
 * Tracks and toggles the Wi-Fi hotspot (access point) through WifiManager members reached by
 * reflection, reporting 0, 1 or 2 (switching). The constructor reads the WIFI_AP_STATE_* constant
 * values from WifiManager into fields and registers one receiver for tether, airplane-mode, Wi-Fi
 * and AP state broadcasts. Turning the hotspot on first records whether Wi-Fi was on and turns
 * Wi-Fi off. Turning it off re-enables Wi-Fi if it had been on. getState and the receiver both map
 * AP states against the reflected constants.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.lang.reflect.Method;

public class WifiHotspotTracker  extends WirelessTrackerBase {
	
	

	private static final String TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
	private static final String WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	private static Logger logger = Loggers.getLogger(WifiHotspotTracker.class);
	private static final String TAG = "WifiHotspotTracker";
	private WifiManager wifiManager;
	/**
	 * Filled by reflection in the constructor; a field whose lookup did not complete keeps the
	 * value 0.
	 */
	private int stateDisabled;
	private int stateDisabling;
	private int stateEnabled;
	private int stateEnabling;
	private static final String WIFI_AP_STATE_DISABLED = "WIFI_AP_STATE_DISABLED";
	private static final String WIFI_AP_STATE_DISABLING = "WIFI_AP_STATE_DISABLING";
	private static final String WIFI_AP_STATE_ENABLED = "WIFI_AP_STATE_ENABLED";
	private static final String WIFI_AP_STATE_ENABLING = "WIFI_AP_STATE_ENABLING";
	
	/**
	 * Records whether Wi-Fi was on before the hotspot was enabled, so switching the hotspot off
	 * can turn Wi-Fi back on; WIFI_STATE_CHANGED broadcasts that report Wi-Fi on also set it.
	 */
	private boolean wasWifiEnabled = false;

    protected WifiHotspotTracker(Context context, Notifier notifier) {
        super(context, notifier);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TETHER_STATE_CHANGED);
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction(WIFI_AP_STATE_CHANGED);
        
        addReceiver(receiver, filter);
        Class<?> wifiManagerClass = wifiManager.getClass();
        
        // A missing field throws and ends the lookups at that point, leaving the later fields at
        // 0.
        try {
            stateDisabling =  wifiManagerClass.getDeclaredField(WIFI_AP_STATE_DISABLING).getInt(wifiManager);
            stateDisabled = wifiManagerClass.getDeclaredField(WIFI_AP_STATE_DISABLED).getInt(wifiManager);
            stateEnabling = wifiManagerClass.getDeclaredField(WIFI_AP_STATE_ENABLING).getInt(wifiManager);
            stateEnabled = wifiManagerClass.getDeclaredField(WIFI_AP_STATE_ENABLED).getInt(wifiManager);
        } catch (IllegalAccessException e) {
            logger.d("problem: "+ e.getMessage());
        } catch (NoSuchFieldException e) {
            logger.d("problem: "+ e.getMessage());
        }
    }

	private boolean hasSim() {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any SIM state other than absent, including unknown or locked, counts as having a SIM.
		return telMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A tether change only ever reports 1, and only when getState reads the AP as enabled;
			// off and switching come from the AP state broadcast.
			if (intent.getAction().equals(TETHER_STATE_CHANGED)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (getState() == 1) {
						notifier.notifyChange(1);
					}
				}
			}
			
			if (intent.getAction().equals(WIFI_AP_STATE_CHANGED)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// The wifi_state extra is compared with the reflected constants. A missing
					// extra reads as 0 from getInt, and a value matching none of the four is
					// ignored.
					if (extras.getInt("wifi_state") == stateDisabled)
						notifier.notifyChange(0);
					else if (extras.getInt("wifi_state") == stateEnabled)
						notifier.notifyChange(1);
					else if (extras.getInt("wifi_state") == stateDisabling || extras.getInt("wifi_state") == stateEnabling)
						notifier.notifyChange(2);
				}
			}
			
			// Airplane-mode changes re-read the AP state instead of reading the broadcast's
			// extras.
			if (intent.getAction().equals("android.intent.action.AIRPLANE_MODE")) {
				int state = getState();
				logger.d("air_mode: nofify change to state " + state);
				notifier.notifyChange(getState());
			}
			
			if(intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {	
				
            	// Only Wi-Fi turning on is recorded here; Wi-Fi turning off does not clear
            	// wasWifiEnabled.
            	int state = WifiTracker.convertWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            	if(state == 1){
            		wasWifiEnabled = true;
            	}
			}
			
		}
	};

	public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && hasTelephony();
	}

	public boolean switchWirelessState(int newState) {
		// Without a SIM nothing is changed, but true is still returned.
		if (hasSim()) {
            if (newState == 0) {
                // Each declared method named setWifiApEnabled is invoked with a null first
                // argument and false; failures are only logged.
                Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
                for (Method method:wmMethods) {
                    if (method.getName().equals("setWifiApEnabled")) {
                        try {
                            method.invoke(wifiManager, null, false);
                        } catch (Exception e) {
                            logger.d("problem: "+ e.getMessage());
                        };
                    }
                }
                // Wi-Fi is restored only after the hotspot has been asked to stop, and the flag is
                // then reset.
                if (wasWifiEnabled == true) {
                    wifiManager.setWifiEnabled(true);
                    wasWifiEnabled = false;
                }
            } else {
                // The Wi-Fi state is captured before Wi-Fi is disabled, which lets a later off
                // request decide whether to restore it.
                if (wifiManager.isWifiEnabled()) {
                    wasWifiEnabled = true;
                } else {
                    wasWifiEnabled = false;
                }
                wifiManager.setWifiEnabled(false);
                Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
                for (Method method:wmMethods) {
                    if (method.getName().equals("setWifiApEnabled")) {
                        try {
                            method.invoke(wifiManager, null, true);
                        } catch (Exception e) {
                            logger.d("problem: "+ e.getMessage());
                        };
                    }
                }
            }
        }
		return true;
	}

	public int getState() {
		// If reflection fails, the state stays at the reflected disabled value and maps to 0.
		int state = stateDisabled;
		try {
			Method getWifiApState = wifiManager.getClass().getMethod("getWifiApState");
			state = (Integer) getWifiApState.invoke(wifiManager);
		} catch (Exception e) {
			logger.d("wireless AP get state failed:" + e.getMessage());
		}
		int wirelessState = convertWifiState(state);
		return wirelessState;
	}
	
	/**
	 * Checks run in order, so if two constants share a value the earlier branch wins. Example: a
	 * value equal to stateEnabling maps to 2, and a value matching none of the four fields maps to
	 * 0.
	 */
	int convertWifiState(int state) {
		int wirelessState = 0;
		if (state == stateDisabled) wirelessState = 0;
		else if (state == stateEnabled) wirelessState = 1;
		else if (state == stateDisabling || state == stateEnabling) wirelessState = 2;
		return wirelessState;
	}
}
