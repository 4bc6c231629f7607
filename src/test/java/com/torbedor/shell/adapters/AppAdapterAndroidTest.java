/*
 * Drives AppAdapterAndroid, through which the engine asks about the device, the app, locale and
 * system settings, and asks for dialogs, pages and analytics reports. Each test opens Home, starts
 * a fresh adapter off the main thread and empties the call recorder, so only its own engine calls
 * are seen. Tear-down stops the adapter, destroys Home, restores the default locale and drops
 * Counter's static instance, so the next test's Counter.initialize starts fresh.
 */
package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.capptain.CapptainAgent;
import com.torbedor.shell.ShellContext;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;
import com.torbedor.util.LocaleChecker;
import com.yandex.metrica.Counter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class AppAdapterAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale savedLocale = Locale.getDefault();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private AppAdapterAndroid adapter;
    private ActivityController<Home> home;

    @Before
    public void setUp() throws Exception {
        // A US locale together with the "ua" SIM below fixes what the locale and country checks
        // start from.
        Locale.setDefault(Locale.US);
        shadowOf(telephony).setSimCountryIso("ua");
        home = ShownHome.show();
        // The engine creates the adapter with its peer and starts it on its own thread.
        adapter = new AppAdapterAndroid(1234, app);
        // Running onStart through a FutureTask on another thread lets get() wait for it and
        // rethrow anything it threw; idling then runs what it posted to the main looper.
        FutureTask<Void> start = new FutureTask<Void>(adapter::onStart, null);
        new Thread(start).start();
        start.get();
        ShadowLooper.idleMainLooper();
        EngineRecorder.clear();
    }

    @After
    public void tearDown() {
        adapter.onStop();
        home.pause().stop().destroy();
        Locale.setDefault(savedLocale);
        // Counter keeps its singleton in this static field, and clearing it keeps one test's
        // Counter state out of the next.
        ReflectionHelpers.setStaticField(Counter.class, "instance", null);
    }

    @Test
    public void theEngineLearnsTheDeviceAndTheApp() {
        // The version goes to the engine as a setVersionInfo call that echoes the 77 it was asked
        // with.
        adapter.getVersionInfo(77);
        // The device facts below are set after Home opened; the getters read them when called, so
        // the asserted values still show up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // getKey gives the hex of the first signature's bytes, here 0x30 0x82 read as "3082".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(new byte[] {0x30, (byte) 0x82})};
        shadowOf(telephony).setSimOperator("25001");
        // getUUID reads the "UUID" entry of this preferences file.
        app.getSharedPreferences(app.getPackageName() + "_startupinfopreferences", 0).edit().putString("UUID", "u-1").commit();
        // The qwerty qualifier is what makes hasKeyboard true.
        RuntimeEnvironment.setQualifiers("qwerty");
        ShadowBuild.setDevice("m0");
        ShadowBuild.setModel("GT-I9300");

        assertEquals(Arrays.asList("setVersionInfo(77, 2.0.24, 20024, 0, Shell, com.norvolin.shell3d)"), EngineRecorder.calls());
        assertEquals(Arrays.asList(35, ShellContext.SCREEN_TYPE_PHONE, "GT-I9300", true, true, "3082", "u-1", "25001"),
                Arrays.asList(adapter.getAndroidVersion(), adapter.getScreenType(), adapter.getDeviceModel(), adapter.hasKeyboard(),
                        adapter.hasTelephony(), adapter.getKey(), adapter.getUUID(), adapter.getOperatorCode()));
        assertEquals(32, adapter.getDeviceId().length());
        assertEquals(adapter.getDeviceId(), adapter.getDeviceId());
    }

    @Test
    public void localeAndCountryComeFromTheLocaleChecker() {
        assertEquals(Arrays.asList("en", "ru", "tr", "uk"), Arrays.asList(adapter.getLanguages()));
        // An English phone with a Ukrainian SIM starts in Ukrainian, and in a Yandex country.
        assertFalse(adapter.isSystemLanguage());
        // Choosing the system language sets the flag, and picking a language by code clears it
        // again.
        adapter.setSystemLanguage();
        assertTrue(adapter.isSystemLanguage());
        adapter.setLanguage("tr");
        assertFalse(adapter.isSystemLanguage());
        assertEquals(Arrays.asList(true, false, "UA", "US", false), Arrays.asList(adapter.isYandexCountry("UA"), adapter.isYandexCountry("US"),
                adapter.getSimCountryId(), adapter.getLocaleCountryId(), adapter.isWorldWide()));

        adapter.setWorldWide(true);
        assertTrue(adapter.isWorldWide());
        // With the SIM in UA and before any GPS country is set, world-wide cannot yet be turned
        // off.
        assertFalse(adapter.isWorldWideOffAvailable());
        // A fix in Russia lets the user turn world-wide off.
        LocaleChecker.getInstance(app).setGpsCountry("RU");
        assertEquals("RU", adapter.getGpsCountry());
        assertTrue(adapter.isWorldWideOffAvailable());
        adapter.setWorldWide(false);
        assertFalse(adapter.isWorldWide());
    }

    @Test
    public void waitDialogClipboardPagesSettingsAndAnalytics() throws Exception {
        adapter.beginWaitCursor();
        ShadowLooper.idleMainLooper();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Shell is starting for the first time. Please wait…", shadowOf(dialog).getMessage().toString());
        adapter.endWaitCursor();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // The shadow clipboard starts empty, so hasTextInClipboard is false until a copy.
        assertFalse(adapter.hasTextInClipboard());
        adapter.copyTextToClipboard("Tverskaya 7");
        assertTrue(adapter.hasTextInClipboard());
        assertEquals("Tverskaya 7", adapter.pasteTextFromClipboard());

        // Contact import opens a fixed activity of another package by its component.
        adapter.importContacts();
        assertEquals(new ComponentName("com.yandex.setup.wizard", "com.yandex.setup.wizard.ContactTransferActivity"),
                shadowOf(app).getNextStartedActivity().getComponent());
        adapter.showShellRatePage();
        Intent rate = shadowOf(app).getNextStartedActivity();
        // The rate page is the store address for the app's package, pinned to the store app
        // through the intent's package.
        assertEquals(Arrays.asList("https://market.android.com/details?id=com.norvolin.shell3d", "com.android.vending"),
                Arrays.asList(rate.getDataString(), rate.getPackage()));

        // isDefaultLauncher turns true only once a preferred activity for MAIN with HOME names
        // Home.
        assertFalse(adapter.isDefaultLauncher());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(app, "com.torbedor.shell.Home"));
        assertTrue(adapter.isDefaultLauncher());

        // Power saving counts as on when both these settings are 1; disablePowerSaving must turn
        // it off and send a POWERSAVING_CHANGED broadcast, the first one the app sent in this
        // test.
        Settings.System.putInt(app.getContentResolver(), "psm_switch", 1);
        Settings.System.putInt(app.getContentResolver(), "psm_cpu_clock", 1);
        assertTrue(adapter.isPowerSavingEnabled());
        adapter.disablePowerSaving();
        assertFalse(adapter.isPowerSavingEnabled());
        assertEquals("android.settings.POWERSAVING_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertTrue(adapter.isNetworkEnabled());
        // With no active network the adapter reports the network as off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(adapter.isNetworkEnabled());

        // Counter handles reports on its executor, and awaiting an empty task submitted after them
        // gives it time to take them into its buffer before the buffer is read.
        Counter.initialize(app);
        adapter.sendEvent("theme_changed", "");
        adapter.sendError("skin_failed", "");
        adapter.logSearch("weather");
        ((ExecutorService) ReflectionHelpers.getStaticField(Counter.class, "executor")).submit(() -> { }).get();
        // With no analytics service bound yet, Counter keeps the reports in its buffer.
        List<String> reported = new ArrayList<String>();
        for (Object event : (List<?>) ReflectionHelpers.getField(Counter.sharedInstance(), "eventBuffer")) {
            reported.add(ReflectionHelpers.getField(event, "name"));
        }
        // Only the buffer's last two entries are compared, so earlier entries do not matter;
        // sendError reports under its own name.
        assertEquals(Arrays.asList("theme_changed", "skin_failed"), reported.subList(reported.size() - 2, reported.size()));
        // The search goes to CapptainAgent instead, as a "search" event with the query in a
        // Bundle.
        List<String> capptain = CapptainAgent.getInstance(app).getEvents();
        assertEquals("search Bundle[{query=weather}]", capptain.get(capptain.size() - 1));
    }

    @Test
    public void anErrorIsReportedUnderItsNameCutTo100CharsWithItsMessage() throws Exception {
        Counter.initialize(app);
        // new char[100] holds 100 NUL characters, which become x, so the name is 112 characters,
        // 12 past the cut.
        String name = "skin_failed_" + new String(new char[100]).replace('\0', 'x');
        adapter.sendError(name, "no skin file");
        ((ExecutorService) ReflectionHelpers.getStaticField(Counter.class, "executor")).submit(() -> { }).get();
        List<?> buffer = ReflectionHelpers.getField(Counter.sharedInstance(), "eventBuffer");
        Object error = buffer.get(buffer.size() - 1);

        // The stored name keeps the first 100 characters, and the value starts with a
        // java.lang.Error carrying the message, then a newline.
        assertEquals(name.substring(0, 100), ReflectionHelpers.getField(error, "name"));
        assertTrue(((String) ReflectionHelpers.getField(error, "value")).startsWith("java.lang.Error: no skin file\n"));
    }
}
