/*
 * Subclasses answer isSupported, getState and switchWirelessState; the base records each receiver
 * they register so that one stop() call undoes them all.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the toggle trackers: keeps the context and the notifier, and the broadcast receivers
 * registered through addReceiver, which stop unregisters.
 */
abstract class WirelessTrackerBase {

    protected Context context;
    protected Notifier notifier;
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    WirelessTrackerBase(Context context, Notifier notifier) {
        this.context = context;
        this.notifier = notifier;
    }

    protected void addReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registered before it is recorded, so a registration that throws leaves nothing for
        // stop() to unregister.
        context.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    protected boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * No-op by default; trackers override it to refresh their state on resume.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void stop() {
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        // Clearing the list makes a second stop() a no-op instead of unregistering twice.
        receivers.clear();
    }

    public abstract boolean isSupported();

    public abstract boolean switchWirelessState(int newState);

    public abstract int getState();
}
