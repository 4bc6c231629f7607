/*
 * Toggles and tracks mobile data through ConnectivityManager's setMobileDataEnabled and
 * getMobileDataEnabled, reached by reflection, reporting 0, 1 or 2 (switching). A
 * CONNECTIVITY_ACTION receiver and onResume push getState to the notifier. switchWirelessState
 * invokes the setter, sets inTransition, reports 2 and posts a CheckStateRunnable on the main
 * looper. That runnable polls the real state every DELAY ms until it matches or the retries run
 * out, then clears inTransition and reports. While inTransition is set, getState returns 2, so
 * connectivity broadcasts during a switch also report 2.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.lang.reflect.Method;

class MobileDataTracker extends WirelessTrackerBase {

    private static final Logger logger = Loggers.getLogger(MobileDataTracker.class);

    public static final String PREF_HAS_PHONE = "PREF_HAS_PHONE";

    /**
     * Computed once in the constructor; isSupported reads this cached value.
     */
    private final boolean hasTelephony;
    private ConnectivityManager connectivityManager;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            notifier.notifyChange(getState());
        }
    };

    /**
     * Shared by switchWirelessState and CheckStateRunnable; volatile so readers on other threads
     * see the latest value.
     */
    private volatile boolean inTransition = false;
    private Handler handler;
    /**
     * Poll interval in ms; with 13 tries the runnable waits at most 13 × 700 = 9100 ms before
     * giving up.
     */
    private static final int DELAY = 700;

    public MobileDataTracker(Context context, Notifier notifier) {
        super(context, notifier);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        this.hasTelephony = hasTelephony();
        addReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean isSupported() {
        // Below Gingerbread this reports unsupported regardless of telephony.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        return hasTelephony;
    }

    /**
     * {@inheritDoc}
     * Returns promptly. The state is reported as 2 (turning) until the real state matches or the retries run out.
     *
     * @param newState 0 to turn mobile data off, 1 to turn it on
     * @return true if the operation was queued successfully
     */
    @Override
    public boolean switchWirelessState(int newState) {

        boolean result = false;

        if (newState == 1 || newState == 0) {
            boolean state;
            if (newState == 1) {
                state = true;
            } else {
                state = false;
            }
            try {
                // getDeclaredMethod searches only the manager's runtime class and throws
                // NoSuchMethodException when the method is absent. The catch below handles that,
                // so result stays false and no transition starts.
                Method setMobileDataEnabled = connectivityManager.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
                if (setMobileDataEnabled != null) {
                    setMobileDataEnabled.invoke(connectivityManager, state);
                    CheckStateRunnable runnable = new CheckStateRunnable(newState);
                    // Setting the flag before notifying 2 keeps getState and the reported 2 in
                    // agreement until the runnable finishes.
                    inTransition = true;
                    notifier.notifyChange(2);
                    handler.postDelayed(runnable, DELAY);

                    result = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.w("can't switch Mobile Data to state " + newState);
        }

        return result;
    }

    /**
     * A null manager, a missing method, a null result or any reflection failure yields 0.
     */
    private int getRealState() {
        int result = 0;
        if (connectivityManager != null) {
            try {
                Method getMobileDataEnabled = connectivityManager.getClass().getDeclaredMethod("getMobileDataEnabled");
                if (getMobileDataEnabled != null) {
                    logger.i("method found");
                    Boolean state = (Boolean) getMobileDataEnabled.invoke(connectivityManager);
                    logger.i("state is " + state);
                    if (state) {
                        result = 1;
                    }
                } else {
                    logger.i("method not found");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int getState() {
        return inTransition ? 2 : getRealState();
    }

    @Override
    public void onResume() {
        super.onResume();
        notifier.notifyChange(getState());
    }

    /**
     * One instance per switch, carrying its own retry count; it reposts itself rather than
     * creating a new instance.
     */
    private class CheckStateRunnable implements Runnable {

        final int expectedResult;
        final int RETRY_NUMBER = 13;

        private CheckStateRunnable(int expectedState) {
            this.expectedResult = expectedState;
        }

        int count = 0;

        public void run() {

            // count starts at 0, so the first run after DELAY is try 1.
            ++count;
            int cur = getRealState();
            if (cur == expectedResult) {
                logger.i("real state equals to expected");
                inTransition = false;
                notifier.notifyChange(expectedResult);
            } else if (count == RETRY_NUMBER) {
                logger.i("no more retries setting state to real " + cur);
                notifier.notifyChange(cur);
                inTransition = false;
            } else {
                logger.i("one more retry " + count);
                handler.postDelayed(this, DELAY);
            }
        }
    }
}
