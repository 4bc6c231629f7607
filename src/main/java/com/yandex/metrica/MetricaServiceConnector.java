/*
 * Manages one binding from the application context to the service, and turns its connection state
 * into sending on or off for the registered counters. On connect, the binder is wrapped as
 * IMetricaService and each counter flushes its events. On a disconnect, or when disconnect() runs
 * 10 seconds after scheduleUnbind, sending is disabled. isBound reports whether a service object
 * is held, which is what getService returns.
 */
package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MetricaServiceConnector {
    private static final String TAG = MetricaServiceConnector.class.getSimpleName();
    /**
     * Created when the class loads, so the loading thread needs a Looper; the delayed disconnect
     * runs on that Looper.
     */
    private static final Handler handler = new Handler();

    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    private final Context context;

    private IMetricaService service = null;
    /**
     * Set in onServiceConnected and cleared by unbind or disconnection; bind checks this flag, not
     * the service field.
     */
    private boolean bound = false;

    /**
     * The callbacks iterate over a copy, so a counter added during a callback is not visited until
     * a later one.
     */
    private final List<Counter> counters;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            MetricaServiceConnector.this.bound = true;
            MetricaServiceConnector.this.service = IMetricaService.Stub.asInterface(binder);
            // With no counters registered, the sending state is left unchanged.
            Iterator<Counter> iterator = new ArrayList<Counter>(MetricaServiceConnector.this.counters).iterator();
            while (iterator.hasNext()) {
                Counter counter = iterator.next();
                counter.flushEvents();
                Counter.setSendingDisabled(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            MetricaServiceConnector.this.bound = false;
            MetricaServiceConnector.this.service = null;
            Iterator<Counter> iterator = new ArrayList<Counter>(MetricaServiceConnector.this.counters).iterator();
            while (iterator.hasNext()) {
                iterator.next();
                Counter.doNothing();
                Counter.setSendingDisabled(true);
            }
        }
    };

    public MetricaServiceConnector(Context context) {
        this.context = context.getApplicationContext();
        this.counters = new ArrayList<Counter>();
    }

    /**
     * bound becomes true only when the connection arrives, so a second bind before then calls
     * bindService again. Binding errors are swallowed.
     */
    public synchronized void bind(){
        if (false == bound) {
            Intent intent = DeviceIdHelper.createServiceIntent(this.context);
            try {
                this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            } catch (Exception ignored) {
            }
        }
    }

    public void unbind(){
        if (this.bound) {
            this.context.unbindService(this.connection);
            this.bound = false;
        }
    }

    /**
     * Restarts the 10-second countdown: any pending disconnect is removed before the new one is
     * posted.
     */
    public void scheduleUnbind() {
        handler.removeCallbacks(this.disconnectRunnable);
        handler.postDelayed(this.disconnectRunnable, 10000L);
    }

    void cancelUnbind() {
        handler.removeCallbacks(this.disconnectRunnable);
    }

    /**
     * Differs from the bound field: true only while a service object is held.
     */
    public boolean isBound() {
        return null != this.service;
    }

    public IMetricaService getService() {
        return this.service;
    }

    /**
     * Unbinds only if a service object is held, then always clears the service and disables
     * sending.
     */
    synchronized void disconnect() {
        if ((null != this.context) && (null != this.connection) && (isBound())) {
            try {
                unbind();
            } catch (Exception ignored) {
            }
        }

        this.service = null;

        Iterator<Counter> iterator = new ArrayList<Counter>(MetricaServiceConnector.this.counters).iterator();
        while (iterator.hasNext()) {
            Counter counter = iterator.next();
            Counter.setSendingDisabled(true);
        }
    }

    public void addCounter(Counter counter) {
        this.counters.add(counter);
    }
}
