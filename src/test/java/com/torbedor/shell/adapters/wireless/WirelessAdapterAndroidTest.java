/*
 * Builds the wireless adapter directly over the application with peer token 7 and checks each
 * switch type. For each type it checks support, how switching acts on the system service, and
 * which stateChanged(peer, type, state) calls reach the engine. Home is shown first and the
 * recorder cleared, and broadcasts are followed by draining the main looper so the adapter's
 * receivers have run before anything is checked. In the recorded calls, wifi appears as type 0,
 * GPS as 4, rotation as 5 and the flashlight as 6.
 */
package com.torbedor.shell.adapters.wireless;

import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_FLASHLIGHT;
import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_FLIGHT_MODE;
import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_GPS;
import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_MOBILE_DATA;
import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_ROTATE;
import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_WIFI;
import static com.torbedor.shell.adapters.WirelessAdapter.TYPE_WIFI_HOTSPOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.os.UserHandle;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class WirelessAdapterAndroidTest {

    private ActivityController<Home> home;

    /**
     * Token handed to every adapter here. It is the first argument of each stateChanged call the
     * engine records.
     */
    private static final int PEER = 7;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        home = ShownHome.show();
        EngineRecorder.clear();
    }

    @After
    public void tearDown() {
        home.pause().stop().destroy();
    }

    /**
     * sendBroadcast only queues delivery. Idling the main looper runs the adapter's receivers
     * before the caller checks anything.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiSwitchesOffAndOnAndTellsTheEngine() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Switching wifi off and then on sets the WifiManager state directly and reports 0, then
        // 1, for type 0. getState reads 0 while wifi is off.
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);

        assertTrue(adapter.isSupported(TYPE_WIFI));
        assertTrue(adapter.switchState(TYPE_WIFI, 0));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, adapter.getState(TYPE_WIFI));
        assertTrue(adapter.switchState(TYPE_WIFI, 1));
        assertTrue(wifi.isWifiEnabled());

        assertEquals(List.of("stateChanged(7, 0, 0)", "stateChanged(7, 0, 1)"), EngineRecorder.calls());
    }

    @Test
    public void gpsOpensLocationSettingsAndReportsProviderChanges() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);

        assertTrue(adapter.isSupported(TYPE_GPS));
        // GPS is not switched directly. switchState returns true after opening the location source
        // settings, and the state changes only when the provider itself does.
        assertTrue(adapter.switchState(TYPE_GPS, 0));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Turning the GPS provider off is reported once, as state 0, after the main looper runs.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();

        assertEquals(0, adapter.getState(TYPE_GPS));
        assertEquals(List.of("stateChanged(7, 4, 0)"), EngineRecorder.calls());
    }

    /** RotationPolicy reads the setting for the current user, as the system writes it. */
    private void setAutoRotate(int on) {
        Settings.System.putIntForUser(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on, UserHandle.USER_CURRENT);
        // Idling afterwards lets observers the adapter registered on this setting see the change.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rotationLockFollowsTheSettingWhileResumed() {
        setAutoRotate(1);
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);
        assertTrue(adapter.isSupported(TYPE_ROTATE));
        // With auto-rotate on, the rotation lock reads as 0, meaning off.
        assertEquals(0, adapter.getState(TYPE_ROTATE));

        // Only the change made between onResume and onPause is reported, with auto-rotate off
        // giving lock state 1. The change after onPause is not reported, yet getState follows the
        // setting back to 0.
        adapter.onResume();
        setAutoRotate(0);
        adapter.onPause();
        setAutoRotate(1);

        assertEquals(0, adapter.getState(TYPE_ROTATE));
        assertEquals(List.of("stateChanged(7, 5, 1)"), EngineRecorder.calls("stateChanged(7, 5,"));
    }

    @Test
    public void systemBroadcastsReachTheEngineUntilStopped() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow maps the default data subscription to this manager and marks data enabled, so
        // data reads as enabled for that subscription.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        // Receiver count taken before the adapter exists, used to check that onStop unregisters
        // everything the adapter registered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);
        // Five broadcasts: wifi enabling, flight mode on, a connectivity change, a hotspot state
        // extra of 13, and a wifi change with no state extra. Together they produce the six
        // reports asserted, in that order.
        Intent[] intents = {
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING),
                new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION),
                new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13),
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION),
        };
        for (Intent intent : intents) {
            broadcast(intent);
        }
        assertEquals(List.of("stateChanged(7, 0, 2)", "stateChanged(7, 1, 0)", "stateChanged(7, 3, 1)",
                "stateChanged(7, 2, 1)", "stateChanged(7, 1, 1)", "stateChanged(7, 0, 0)"), EngineRecorder.calls());

        EngineRecorder.clear();
        // After onStop the same broadcasts reach no adapter receiver. Nothing is reported, and the
        // registered receiver count is back to its starting value.
        adapter.onStop();
        for (Intent intent : intents) {
            broadcast(intent);
        }
        assertEquals(List.of(), EngineRecorder.calls());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOffThroughTheCamera() {
        // The camera flash feature plus one camera entry make the flashlight supported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);

        assertTrue(adapter.isSupported(TYPE_FLASHLIGHT));
        // Right after the on request getState returns 2. It returns 1 once the main looper has run
        // for 500 ms, and switching off then ends at 0.
        assertTrue(adapter.switchState(TYPE_FLASHLIGHT, 1));
        assertEquals(2, adapter.getState(TYPE_FLASHLIGHT));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, adapter.getState(TYPE_FLASHLIGHT));
        assertTrue(adapter.switchState(TYPE_FLASHLIGHT, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(0, adapter.getState(TYPE_FLASHLIGHT));
        // The prefix keeps only the flashlight's reports, which must come in exactly this
        // sequence.
        assertEquals(List.of("stateChanged(7, 6, 1)", "stateChanged(7, 6, 2)", "stateChanged(7, 6, 1)", "stateChanged(7, 6, 0)",
                "stateChanged(7, 6, 2)", "stateChanged(7, 6, 0)"), EngineRecorder.calls("stateChanged(7, 6,"));
        adapter.onStop();
    }

    @Test
    public void flashlightOffWithNoCameraHeldReportsOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);

        // off while never on, then off after a pause released the camera
        assertTrue(adapter.switchState(TYPE_FLASHLIGHT, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(adapter.switchState(TYPE_FLASHLIGHT, 1));
        // The off request with the torch never on still succeeds. onPause between the next on
        // request and the off request releases the camera, so that off request finds no camera
        // held and still ends in state 0.
        adapter.onPause();
        assertTrue(adapter.switchState(TYPE_FLASHLIGHT, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(0, adapter.getState(TYPE_FLASHLIGHT));
        assertEquals(List.of("stateChanged(7, 6, 0)", "stateChanged(7, 6, 2)", "stateChanged(7, 6, 0)", "stateChanged(7, 6, 1)",
                "stateChanged(7, 6, 2)", "stateChanged(7, 6, 0)", "stateChanged(7, 6, 2)", "stateChanged(7, 6, 0)"), EngineRecorder.calls("stateChanged(7, 6,"));
        // onStop unregisters the adapter's receivers, as the broadcast test shows, before the next
        // test runs.
        adapter.onStop();
    }

    @Test
    public void typesTheDeviceLacksAreUnsupportedAndNotSwitched() {
        WirelessAdapterAndroid adapter = new WirelessAdapterAndroid(PEER, app);

        // On this bare device each of these types is unsupported. A switch to the opposite of the
        // current state returns false, starts no activity and reports nothing to the engine.
        for (int type : new int[] {TYPE_WIFI_HOTSPOT, TYPE_MOBILE_DATA, TYPE_FLIGHT_MODE, TYPE_GPS, TYPE_FLASHLIGHT}) {
            assertFalse("type " + type, adapter.isSupported(type));
            assertFalse("type " + type, adapter.switchState(type, 1 - adapter.getState(type)));
        }

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(), EngineRecorder.calls());
    }
}
