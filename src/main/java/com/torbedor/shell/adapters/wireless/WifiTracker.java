/*
 * Tracks and switches Wi-Fi for the wireless adapter: WifiManager states are folded into the three
 * tracker states by convertWifiState, and changes reach the notifier from the state-change
 * broadcast, after a successful switch, and on every resume.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

/**
 * Wi-Fi toggle through WifiManager; states 0 (off), 1 (on) and 2 (switching).
 */
class WifiTracker extends WirelessTrackerBase {
    private static Logger logger = Loggers.getLogger(WifiTracker.class);
    private WifiManager wifiManager;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as WIFI_STATE_UNKNOWN, which maps to 0.
            notifier.notifyChange(convertWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)));
        }
    };

    public WifiTracker(Context context, Notifier notifier) {
        super(context, notifier);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Registered through the base so that stop() unregisters it.
        addReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    static int convertWifiState(int wifiManagerState) {
        switch (wifiManagerState) {
            case WifiManager.WIFI_STATE_ENABLED:
                return 1;
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_DISABLING:
                return 2;
            default:
                // DISABLED and UNKNOWN both land here; for example WIFI_STATE_ENABLING gives 2 and
                // WIFI_STATE_ENABLED gives 1.
                return 0;
        }
    }

    @Override
    public boolean isSupported() {
        return wifiManager != null;
    }

    @Override
    public boolean switchWirelessState(int newState) {
        // Only 0 and 1 can be requested; 2 is a transitional state and is refused here.
        if (newState != 0 && newState != 1) {
            logger.w("wireless state=" + newState + " is not supported by wifi");
            return false;
        }
        boolean result = wifiManager.setWifiEnabled(newState == 1);
        if (result) {
            // Reports the state read right after the request, which may still be the transitional
            // 2; the broadcast later reports the settled value.
            notifier.notifyChange(getState());
        }
        return result;
    }

    @Override
    public int getState() {
        return convertWifiState(wifiManager.getWifiState());
    }

    @Override
    public void onResume() {
        super.onResume();
        notifier.notifyChange(getState());
    }
}
