/*
 * Checks NetworkAdapter's outward calls on a shown Home: opening a browser, sharing text and
 * reporting the address its server uses. Started activities are read back from the shadow
 * application in the order they were started, so the browser intent comes before the chooser.
 */
package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;

@RunWith(RobolectricTestRunner.class)
public class NetworkAdapterAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> home;
    private NetworkAdapter network;

    @Before
    public void start() {
        home = ShownHome.show();
        network = ShownHome.nativeCallbacks().getNetworkAdapter();
    }

    @After
    public void stop() {
        home.pause().stop().destroy();
    }

    @Test
    public void addressOpensInTheBrowserAndTextIsSharedThroughAChooser() {
        network.openBrowser("http://example.com/");
        Intent browser = shadowOf(app).getNextStartedActivity();
        network.ShareText("Subject", "Text");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so its action, type and extras are read from
        // the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Uri.parse("http://example.com/")), Arrays.asList(browser.getAction(), browser.getData()));
        assertEquals(Arrays.asList(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "Subject", "Text"), Arrays.asList(chooser.getAction(),
                send.getAction(), send.getType(), send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    @Test
    public void serverAddressIsTheDevicesWifiAddress() throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // uibAddress takes the address from the WifiManager's connection info, so the address set
        // here decides the result.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifiManager).setConnectionInfo(info);

        assertEquals(InetAddress.getByName("192.168.1.23"), network.uibAddress());
    }
}
