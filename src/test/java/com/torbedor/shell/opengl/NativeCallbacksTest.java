/*
 * Checks NativeCallbacks against the recording engine stub. Starting it creates and starts the
 * adapters, which report to the engine, and each Home and auth callback is forwarded as exactly
 * one recorded call. The second test drives AdaptersHolder with recording adapters to pin down the
 * order of the create, start, UI-start, stop and destroy steps, and which thread runs each.
 */
package com.torbedor.shell.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.torbedor.shell.adapters.Adapter;
import com.torbedor.shell.adapters.AdaptersHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class NativeCallbacksTest {

    @Before
    public void clearEngine() {
        EngineRecorder.clear();
    }

    @Test
    public void startNotifyAndStopReachTheEngine() {
        NativeCallbacks nc = new NativeCallbacks(RuntimeEnvironment.getApplication());
        // Start creates and starts the adapters. Draining the main looper lets their main-thread
        // start steps run, after which the engine has seen a query and at least one SIM call-state
        // report.
        nc.Start();
        ShadowLooper.idleMainLooper();
        // the adapters, created and started, first report their state
        assertTrue(EngineRecorder.calls().contains("isYandexPhone()"));
        assertFalse(EngineRecorder.calls("onSimCallStateChanged(").isEmpty());
        // Cleared so that only the callbacks forwarded below are compared, in call order.
        EngineRecorder.clear();
        nc.onHomeLoadStarted();
        nc.onHomeStarted();
        nc.onHomeResumed();
        nc.SoundProfileNotifyChange();
        nc.closeAllDialogs();
        nc.CallbackAuth("user", "token");
        NativeCallbacks.OnAuthChange();
        nc.Stop();

        assertEquals(List.of("onHomeLoadStarted()", "onHomeStarted()", "onHomeResumed()", "SoundProfileNotifyChange()",
                "closeAllDialogs()", "CallbackAuth(user, token)", "OnAuthChange()"), EngineRecorder.calls());
        // The static query returns false in this environment.
        assertEquals(false, NativeCallbacks.isYandexPhone());
    }

    /**
     * Adapter that logs each lifecycle step with its name. Constructing it with the holder is all
     * the registration needed, since the test never adds it to the holder any other way.
     */
    static class Recording extends Adapter {
        final String name;
        final List<String> log;

        Recording(AdaptersHolder holder, String name, List<String> log) {
            super(holder);
            this.name = name;
            this.log = log;
        }

        @Override
        protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
            log.add(name + " create");
        }

        @Override
        protected void onStart(int adapterToken) {
            log.add(name + " start " + adapterToken);
        }

        @Override
        protected void onStartInUIThread() {
            // Logs whether this step runs on the main looper's thread.
            log.add(name + " ui " + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected void onStop() {
            log.add(name + " stop");
        }

        @Override
        protected void onDestroy(Context context) {
            log.add(name + " destroy");
        }
    }

    @Test
    public void holderRunsTheLifecycleInOrderWithTokensAndTheUiStepOnTheMainLooper() throws Exception {
        List<String> log = new ArrayList<String>();
        AdaptersHolder holder = new AdaptersHolder();
        new Recording(holder, "a", log);
        new Recording(holder, "b", log);
        Context ctx = RuntimeEnvironment.getApplication();

        holder.create(ctx, null);
        // start runs on a worker thread and hands out tokens 1 and 2 in registration order. The UI
        // steps are posted to the main looper, so they run only when it idles, after "started" is
        // logged.
        Thread worker = new Thread(holder::start);
        worker.start();
        worker.join();
        log.add("started");
        ShadowLooper.idleMainLooper();
        holder.stop();
        holder.destroy(ctx);

        assertEquals(List.of("a create", "b create", "a start 1", "b start 2", "started", "a ui true", "b ui true",
                "a stop", "b stop", "a destroy", "b destroy"), log);
    }
}
