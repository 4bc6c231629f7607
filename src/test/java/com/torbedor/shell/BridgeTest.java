package com.torbedor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("notifyImportFinished()", "OnAuthChange()"), EngineRecorder.calls());
    }

    @Test
    public void framesReachTheEngineWhileRequestedAndStopEndsTheThread() throws Exception {
        VSyncHandler vsync = VSyncHandler.createAndStart();
        vsync.requestFrame();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        int framesWhileRequested = EngineRecorder.calls("onVSync(").size();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
        EngineRecorder.clear();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);

        assertTrue("frames: " + framesWhileRequested, framesWhileRequested > 0);
        assertEquals(List.of(), EngineRecorder.calls("onVSync("));
        vsync.stop();
        assertFalse(vsync.thread.isAlive());
    }
}
