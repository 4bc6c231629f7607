/*
 * Callback through which each toggle tracker reports its new state.
 */
package com.torbedor.shell.adapters.wireless;

/**
 * Receives a tracker's state changes: 0 (off), 1 (on) or 2 (switching).
 */
interface Notifier {

    void notifyChange(int newState);
}
