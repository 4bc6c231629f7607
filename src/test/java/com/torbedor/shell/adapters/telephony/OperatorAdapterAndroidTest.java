/*
 * Checks the telephony adapter that the shown Home creates. The engine's callbacks hold this same
 * instance, and its manager reads SIM and operator data from the system telephony service. Service
 * state and call state changes are forwarded to the engine, and a call request starts the dialer.
 * The SIM indicator and the choice of vendor manager are checked separately. Each test shows Home
 * before it and tears Home down after it, so the adapter comes from that Home.
 */
package com.torbedor.shell.adapters.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.torbedor.shell.Home;
import com.torbedor.shell.Picker;
import com.torbedor.shell.ShownHome;
import com.torbedor.shell.opengl.NativeCallbacks;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class OperatorAdapterAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> home;
    private NativeCallbacks nativeCallbacks;

    @Before
    public void start() {
        home = ShownHome.show();
        nativeCallbacks = ShownHome.nativeCallbacks();
    }

    @After
    public void stop() {
        home.pause().stop().destroy();
    }

    @Test
    public void startsWithTheDefaultManagerReportsStateAndCalls() {
        // Drains the main looper before asking for the adapter, so the work Home posted while
        // starting has run.
        ShadowLooper.idleMainLooper();
        OperatorAdapterAndroid adapter = OperatorAdapterAndroid.waitForInitializedInstance();
        assertSame(nativeCallbacks.getOperatorAdapter(), adapter);
        assertTrue(adapter.manager instanceof DefaultTelephonyManager);

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setNetworkOperatorName("Operator");
        // Both reads go through the adapter's manager to the shadow telephony service set just
        // above. The state is read for the first id that getSimIds returns, and the name for slot
        // 0.
        assertEquals(TelephonyManager.SIM_STATE_READY, adapter.getSimState(adapter.getSimIds()[0]));
        assertEquals("Operator", adapter.getNetworkOperatorName(0));
        ServiceState serviceState = new ServiceState();
        serviceState.setOperatorName("Operator", "Op", "25001");
        telephony.setServiceState(serviceState);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+1555");
        // Only recorded engine calls starting with "onSim" are kept. The service state change and
        // then the call state change must be the last two, each with some number first, slot 0,
        // and then the operator name or the caller's number.
        List<String> reports = EngineRecorder.calls("onSim");
        assertTrue(reports.toString(), reports.get(reports.size() - 2).matches("onSimServiceStateChanged\\(\\d+, 0, 1, Operator\\)"));
        assertTrue(reports.toString(), reports.get(reports.size() - 1).matches("onSimCallStateChanged\\(\\d+, 0, 1, \\+1555\\)"));

        // An empty number starts nothing, so exactly one call intent follows. The '#' of "*100#"
        // reaches the intent data encoded as %23.
        adapter.call("", 0);
        adapter.call("*100#", 0);
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*100%23", call.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void simIndicatorFollowsTheDialerFromItsWorkerThreads() throws Exception {
        OperatorAdapterAndroid adapter = OperatorAdapterAndroid.waitForInitializedInstance();
        // a device whose manager has a SIM indicator
        final List<String> indicator = new CopyOnWriteArrayList<String>();
        // The manager field is swapped for a subclass that only records which activity asked for
        // the indicator to be shown or hidden. The dialer's worker threads write those records, so
        // the list is copy-on-write and the test thread can read it while they add.
        adapter.manager = new DefaultTelephonyManager(app) {
            public void showSimIndicator(ComponentName name) {
                indicator.add("show " + name.getShortClassName());
            }

            public void hideSimIndicator(ComponentName name) {
                indicator.add("hide " + name.getShortClassName());
            }
        };

        // Starting and then pausing the picker activity is what makes the adapter show and then
        // hide the indicator.
        ActivityController<Picker> picker = Robolectric.buildActivity(Picker.class, new Intent(app, Picker.class)).setup();
        picker.pause();
        // The indicator changes arrive from other threads. The test therefore polls up to 100
        // times at 50 ms, about five seconds in all, until both entries are there.
        for (int i = 0; i < 100 && indicator.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("show com.torbedor.shell.Picker", "hide com.torbedor.shell.Picker"), indicator);
        picker.stop().destroy();
    }

    @Test
    public void vendorManagersAreChosenOnlyWhenTheirApiIsThere() {
        // a Mediatek setting without the Gemini telephony API
        Settings.System.putInt(app.getContentResolver(), "dual_sim_mode_setting", 1);
        // A vendor setting alone is not enough: each vendor factory returns null when its
        // telephony API is absent, so createManager falls back to the default manager.
        assertNull(MediatekGeminiTelephonyManager.createInstance(app));
        assertNull(HTCTelephonyManager.createInstance(app));
        assertNull(QualcommTelephonyManager.createInstance(app));
        assertTrue(OperatorAdapterAndroid.createManager(app) instanceof DefaultTelephonyManager);
    }
}
