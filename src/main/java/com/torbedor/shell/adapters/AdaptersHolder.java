package com.torbedor.shell.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.shell.opengl.NativeCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the adapters built with it and dispatches their lifecycle in the order they were built.
 * Each adapter's token is its place in that order, counted from 1.
 */
public class AdaptersHolder {

    private final List<Adapter> adapters = new ArrayList<Adapter>();

    void add(Adapter adapter) {
        adapters.add(adapter);
    }

    public void create(Context context, NativeCallbacks nativeCallbacks) {
        for (Adapter adapter : adapters) {
            adapter.onCreate(context, nativeCallbacks);
        }
    }

    /** Starts every adapter, then runs their onStartInUIThread on the main thread. */
    public void start() {
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).onStart(i + 1);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Adapter adapter : adapters) {
                    adapter.onStartInUIThread();
                }
            }
        });
    }

    public void stop() {
        for (Adapter adapter : adapters) {
            adapter.onStop();
        }
    }

    public void destroy(Context context) {
        for (Adapter adapter : adapters) {
            adapter.onDestroy(context);
        }
    }
}
