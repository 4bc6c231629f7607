/*
 * Routes the engine's toggle requests by type index to the tracker built for it and fans the
 * lifecycle calls out to all trackers. Each tracker gets the notifier for its own type from the
 * base class, so state changes are reported per type.
 */
package com.torbedor.shell.adapters.wireless;

import android.content.Context;

/**
 * The wireless adapter the engine creates with its peer: one tracker per toggle type, each
 * reporting through its own notifier. Built on a Looper thread (the main one), since trackers
 * observe settings and post to the main Handler.
 */
public class WirelessAdapterAndroid extends NotifierWirelessAdapter {

    /**
     * Indexed by the TYPE_* constants; a slot left unassigned stays null, which the loops below
     * skip.
     */
    private final WirelessTrackerBase[] trackers = new WirelessTrackerBase[TYPES_COUNT];

    public WirelessAdapterAndroid(int peer, Context context) {
        super(peer);
        trackers[TYPE_WIFI] = new WifiTracker(context, getNotifierForType(TYPE_WIFI));
        trackers[TYPE_WIFI_HOTSPOT] = new WifiHotspotTracker(context, getNotifierForType(TYPE_WIFI_HOTSPOT));
        trackers[TYPE_MOBILE_DATA] = new MobileDataTracker(context, getNotifierForType(TYPE_MOBILE_DATA));
        trackers[TYPE_FLIGHT_MODE] = new FlightModeTracker(context, getNotifierForType(TYPE_FLIGHT_MODE));
        trackers[TYPE_GPS] = new GPSTracker(context, getNotifierForType(TYPE_GPS));
        trackers[TYPE_ROTATE] = new RotateTracker(context, getNotifierForType(TYPE_ROTATE));
        trackers[TYPE_FLASHLIGHT] = new FlashlightTracker(context, getNotifierForType(TYPE_FLASHLIGHT));
    }

    private WirelessTrackerBase tracker(int type) {
        // Out-of-range types give null, so the public methods answer unsupported or state 0
        // instead of throwing; for example type -1 or TYPES_COUNT.
        return type >= 0 && type < TYPES_COUNT ? trackers[type] : null;
    }

    @Override
    public boolean isSupported(int type) {
        WirelessTrackerBase tracker = tracker(type);
        return tracker != null && tracker.isSupported();
    }

    @Override
    public int getState(int type) {
        WirelessTrackerBase tracker = tracker(type);
        return tracker != null ? tracker.getState() : 0;
    }

    @Override
    public boolean switchState(int type, int newState) {
        // isSupported runs first and short-circuits, so tracker(type) is non-null whenever
        // switchWirelessState is called.
        return isSupported(type) && tracker(type).switchWirelessState(newState);
    }

    @Override
    public void onResume() {
        for (WirelessTrackerBase tracker : trackers) {
            if (tracker != null) {
                tracker.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        for (WirelessTrackerBase tracker : trackers) {
            if (tracker != null) {
                tracker.onPause();
            }
        }
    }

    @Override
    public void onStop() {
        // Trackers unregister their receivers before the base class's onStop runs.
        for (WirelessTrackerBase tracker : trackers) {
            if (tracker != null) {
                tracker.stop();
            }
        }
        super.onStop();
    }
}
