package com.torbedor.shell.adapters;

import android.content.Context;

import com.torbedor.shell.opengl.NativeCallbacks;

/**
 * Base of the adapters that serve the native engine. The AdaptersHolder it is built with drives
 * its lifecycle: onCreate, onStart with the adapter's token, onStartInUIThread on the main
 * thread, then onStop and onDestroy.
 */
public abstract class Adapter {

    public Adapter(AdaptersHolder adaptersHolder) {
        adaptersHolder.add(this);
    }

    protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
    }

    protected void onStart(int adapterToken) {
    }

    protected void onStartInUIThread() {
    }

    protected void onStop() {
    }

    protected void onDestroy(Context context) {
    }
}
