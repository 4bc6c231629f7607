/*
 * Checks that the shell's bridge classes carry Android events to the engine, whose calls
 * EngineRecorder stores as strings. Receivers turn each broadcast into one engine call, and
 * VSyncHandler delivers onVSync on its own thread after requestFrame, stops on its own once the
 * last request is a second old, and ends its thread on stop. The recorder is cleared before each
 * test because it is shared static state.
 */
package com.torbedor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Before
    public void clearEngine() {
        EngineRecorder.clear();
    }

    @Test
    public void receiversHandTheirBroadcastToTheEngine() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new ImportFinishedReceiver(), new IntentFilter("com.yandex.sync.IMPORT_FINISHED"));

        app.sendBroadcast(new Intent("com.yandex.sync.IMPORT_FINISHED"));
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // Idling delivers both queued broadcasts in send order, which the exact list comparison
        // depends on.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("notifyImportFinished()", "OnAuthChange()"), EngineRecorder.calls());
    }

    @Test
    public void framesReachTheEngineWhileRequestedAndStopEndsTheThread() throws Exception {
        VSyncHandler vsync = VSyncHandler.createAndStart();
        vsync.requestFrame();
        // One 10 second deadline bounds every wait in this test; each step advances the main
        // looper clock by 17 ms and sleeps 10 ms of real time so the handler thread can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (EngineRecorder.calls("onVSync(").size() < 2 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Math.min caps the count at 2, so extra frames pass and fewer than two fail.
        assertEquals(2, Math.min(2, EngineRecorder.calls("onVSync(").size()));

        // without new requests the frames stop once the last request is a second old
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Polls the handler's hasFrameRequest field until it drops the request, under the same
        // deadline as the first loop.
        while (vsync.hasFrameRequest && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // After clearing, another 100 ms of looper and real time must bring no onVSync call.
        EngineRecorder.clear();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
        assertEquals(List.of(), EngineRecorder.calls("onVSync("));

        vsync.stop();
        // Checked right after stop, so stop must return only once the thread has ended.
        assertFalse(vsync.thread.isAlive());
    }
}
