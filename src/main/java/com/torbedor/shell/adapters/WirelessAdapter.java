package com.torbedor.shell.adapters;

/**
 * Engine-facing side of the wireless toggles. The engine creates the adapter with its own peer
 * and asks it, per toggle type, whether the toggle is supported, what state it is in (0 off,
 * 1 on, 2 switching) and to switch it; state changes go back through stateChanged.
 */
public abstract class WirelessAdapter {

    public static final int TYPE_WIFI = 0;
    public static final int TYPE_WIFI_HOTSPOT = 1;
    public static final int TYPE_MOBILE_DATA = 2;
    public static final int TYPE_FLIGHT_MODE = 3;
    public static final int TYPE_GPS = 4;
    public static final int TYPE_ROTATE = 5;
    public static final int TYPE_FLASHLIGHT = 6;
    public static final int TYPES_COUNT = 7;

    private final int peer;

    public WirelessAdapter(int peer) {
        this.peer = peer;
    }

    protected int getPeer() {
        return peer;
    }

    public abstract boolean isSupported(int type);

    public abstract int getState(int type);

    public abstract boolean switchState(int type, int newState);

    public abstract void onResume();

    public abstract void onPause();

    public void onStop() {
    }

    public static native void stateChanged(int peer, int type, int newState);
}
