/*
 * Exposes the system rotation lock as a toggle through RotationPolicy, reporting 1 when rotation
 * is locked and 0 when it is not. A rotation policy listener is registered in onResume and removed
 * in onPause, and each change pushes getState to the notifier.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.Context;

import com.android.internal.view.RotationPolicy;

public class RotateTracker extends WirelessTrackerBase {

    int state = 0;
    public RotateTracker(Context context, Notifier notifier) {
        super(context, notifier);
    }

    private final RotationPolicy.RotationPolicyListener mRotationPolicyListener = new RotationPolicy.RotationPolicyListener() {
        @Override
        public void onChange() {
            notifier.notifyChange(getState());
        }
    };

    /**
     * The empty override means the base class stop body does not run for this tracker.
     */
    @Override
    public void stop() {

    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean switchWirelessState(int newState) {
        // newState 1 locks rotation and any other value unlocks it; true is returned without
        // checking the outcome.
        RotationPolicy.setRotationLockForAccessibility(context, newState == 1, "RotateTracker");
        return true;
    }

    @Override
    public int getState() {
        state = RotationPolicy.isRotationLocked(context) ? 1 : 0;
        return state;
    }

    /**
     * Neither onPause nor onResume calls super, so only the listener is managed here.
     */
    @Override
    public void onPause() {
        RotationPolicy.unregisterRotationPolicyListener(context, mRotationPolicyListener);
    }

    @Override
    public void onResume() {
        RotationPolicy.registerRotationPolicyListener(context, mRotationPolicyListener);
    }
}
