/*
 * Drives the shell's screens through Robolectric, with every engine call recorded as a string by
 * EngineRecorder. Tests cover a normal start, a missing engine, safe mode after repeated failed
 * loads, second-level screens, restart and returned activity results. Most tests bring Home up
 * through ShownHome.show and then act through the ShellContext singleton or activity results.
 * clearEngine empties the shared recorder before each test, and engineBack clears the missing flag
 * after each, so a failing test cannot leave the engine missing for the next.
 */
package com.torbedor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.torbedor.shell.opengl.NativeCallbacks;
import com.yandex.metrica.Counter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast holds only because the Robolectric application is the shell's own ShellApplication.
     */
    private final ShellApplication shell = (ShellApplication) app;

    @Before
    public void clearEngine() {
        EngineRecorder.clear();
    }

    @After
    public void engineBack() {
        EngineRecorder.missing = false;
    }

    @Test
    public void startLoadsTheEngineOpensHomeAndStartsAdaptersAndFrames() throws Exception {
        // A tombstone file in the data directory stands for an earlier crash; reportCrash must
        // send its first line as an error event and delete the file before Home is shown.
        File tombstone = new File(app.getApplicationInfo().dataDir, "tombstone.txt");
        try (FileWriter w = new FileWriter(tombstone)) {
            w.write("SIGSEGV in engine\nsecond line\n");
        }
        shell.reportCrash();
        ActivityController<Home> home = ShownHome.show();

        assertFalse(tombstone.exists());
        List<String> errors = new ArrayList<String>();
        // Reads the private eventBuffer of the metrics Counter by reflection and collects each
        // event's name field.
        for (Object event : (List<?>) ReflectionHelpers.getField(Counter.sharedInstance(), "eventBuffer")) {
            errors.add(ReflectionHelpers.getField(event, "name"));
        }
        assertTrue(errors.toString(), errors.contains("SIGSEGV in engine"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.get().getRequestedOrientation());
        List<String> calls = EngineRecorder.calls();
        for (String call : new String[] {"nativeOnCreate()", "onHomeLoadStarted()", "openHome(false)", "onHomeStarted()",
                "checkHome()", "onHomeResumed()", "nContextResume(home)"}) {
            assertTrue(call + " in " + calls, calls.contains(call));
        }
        // The engine must be created before it is asked to open home.
        assertTrue(calls.indexOf("nativeOnCreate()") < calls.indexOf("openHome(false)"));
        assertNotNull(shell.getNativeCallbacks().getSearchAdapter());
        // Exactly one call-state report is made during start.
        assertEquals(1, EngineRecorder.calls("onSimCallStateChanged(").size());

        ShellContext.getInstance().postFrameRequest();
        long deadline = System.currentTimeMillis() + 10000;
        // Same polling as the frame test in BridgeTest: 17 ms of looper time per step, 10 ms of
        // real sleep, 10 seconds at most.
        while (EngineRecorder.calls("onVSync(").isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertFalse(EngineRecorder.calls("onVSync(").isEmpty());

        home.pause().stop().destroy();
        assertTrue(EngineRecorder.calls().contains("nContextPause(home)"));
    }

    /**
     * Idles after the click so the dialog's follow-up, a new dialog or a started activity, exists
     * before the caller looks for it.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMissingEngineOffersReinstallOrAnotherHome() {
        EngineRecorder.missing = true;
        // A single other home activity with MAIN, HOME and DEFAULT, so the chooser below lists
        // exactly one entry.
        ActivityInfo other = new ActivityInfo();
        other.packageName = "com.example.launcher";
        other.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(other.packageName, other.name));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(other.packageName, other.name),
                homeFilter());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shell.skipProcessing());
        assertEquals(app.getString(com.norvolin.shell3d.R.string.so_load_failed_title), shadowOf(failed).getTitle());
        // The negative button of the load-failed dialog leads to the home chooser.
        click(failed, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, choose.getListView().getAdapter().getCount());
        shadowOf(choose).clickOnItem(0);

        // Picking the other home finishes Home and starts that launcher, and the engine never
        // opens home.
        assertTrue(home.isFinishing());
        assertEquals(new ComponentName(other.packageName, other.name), shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(EngineRecorder.calls().contains("openHome(false)"));

        // Dialog 15's positive button starts a store details intent for the app's own package.
        home.showDialog(15);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(home).getNextStartedActivity().getData());
    }

    /**
     * Carries both HOME and DEFAULT categories, as a home-screen activity declares them, so the
     * activity counts as another home.
     */
    private static IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void threeFailedLoadsOfferSafeModeWithRetryOrClearData() throws Exception {
        // A stored count of 3 puts Home into safe mode, and nativeOnCreate is never called.
        app.getSharedPreferences("pref_application", Context.MODE_PRIVATE).edit().putInt("load_failed_count", 3).commit();
        ComponentName other = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, homeFilter());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        AlertDialog safeMode = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.norvolin.shell3d.R.string.safe_mode_title), shadowOf(safeMode).getTitle());
        assertEquals(List.of(), EngineRecorder.calls("nativeOnCreate("));
        // Declining safe mode opens the clear-data dialog; confirming it deletes skin.dat from the
        // app data directory, the parent of the cache directory, and starts RestartActivity.
        click(safeMode, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(com.norvolin.shell3d.R.string.clear_data_title), shadowOf(clear).getTitle());
        File data = new File(app.getCacheDir().getParentFile(), "skin.dat");
        assertTrue(data.createNewFile());
        click(clear, DialogInterface.BUTTON_POSITIVE);

        assertFalse(data.exists());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void secondLevelScreensOpenTheirEngineScreensAndReturnResults() {
        ActivityController<Home> home = ShownHome.show();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0123")).setClass(app, Dialer.class);
        // The number 0123 from the tel: URI reaches the engine as the last openDialer argument;
        // the second openDialer call, with null, is recorded when the Picker is set up next.
        Dialer dialer = Robolectric.buildActivity(Dialer.class, dial).setup().get();
        Robolectric.buildActivity(Picker.class, new Intent(Intent.ACTION_PICK).setClass(app, Picker.class)).setup();
        Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup();
        ActivityController<Search> search = Robolectric.buildActivity(Search.class, new Intent(app, Search.class)).setup();

        assertEquals(List.of("openDialer(1, 0, 0123)", "openDialer(3, 0, null)"), EngineRecorder.calls("openDialer("));
        assertEquals(List.of("openSettings(0)"), EngineRecorder.calls("openSettings("));
        assertEquals(List.of("openSearch()"), EngineRecorder.calls("openSearch("));

        // BACK inside the engine's search screen returns to the caller
        ShellContext.getInstance().unhandledKey(KeyEvent.KEYCODE_BACK, false);
        // BACK finishes Search with RESULT_OK.
        assertTrue(search.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search.get()).getResultCode());
        // the dialer, current again, returns the number the engine picked
        search.pause().stop().destroy();
        Robolectric.buildActivity(Dialer.class, dial).setup();
        ShellContext.getInstance().finishCurrentActivity(true, "tel:555", "name", "Ann");
        ShadowLooper.idleMainLooper();
        Activity current = ShellContext.getInstance().getActivity();
        assertEquals(Uri.parse("tel:555"), shadowOf(current).getResultIntent().getData());
        assertTrue(current.isFinishing());

        // a HOME press on Home reopens home; the search key goes to the engine
        EngineRecorder.clear();
        // A HOME intent delivered to Home closes all dialogs and then opens home, in that order;
        // the tracked SEARCH key-up then gives handleSearchRequest.
        home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        home.get().onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 0, 0, 0, 0,
                KeyEvent.FLAG_TRACKING));
        assertEquals(List.of("closeAllDialogs()", "openHome(false)", "handleSearchRequest()"), EngineRecorder.calls());
        // The first dialer stays open, so a HOME press does not finish the other screens.
        assertFalse(dialer.isFinishing());
    }

    @Test
    public void restartExitAndClearDataFinishEveryShellScreen() {
        ActivityController<Home> home = ShownHome.show();
        Dialer dialer = Robolectric.buildActivity(Dialer.class, new Intent(app, Dialer.class)).setup().get();

        // The restart intent is started from the dialer with the wait text as its "message" extra,
        // and both shell screens finish.
        ShellContext.getInstance().restartShell();

        Intent restart = shadowOf(dialer).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(app.getString(com.norvolin.shell3d.R.string.wait), restart.getStringExtra("message"));
        assertTrue(home.get().isFinishing());
        assertTrue(dialer.isFinishing());
        // RestartActivity, once the looper runs, starts Home again and finishes itself.
        RestartActivity restarting = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Home.class.getName(), shadowOf(restarting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restarting.isFinishing());
    }

    @Test
    public void importedSettingsReachTheEngineAndTheFileIsDeleted() throws Exception {
        ActivityController<Home> home = ShownHome.show();
        File settings = new File(app.getCacheDir(), "settings.bak");
        settings.createNewFile();

        // Request code 13 with a "path" extra leads to importSettings with that path, and the file
        // is deleted afterwards.
        shadowOf(home.get()).callOnActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("path", settings.getPath()));

        assertEquals(List.of("importSettings(" + settings.getPath() + ")"), EngineRecorder.calls("importSettings("));
        assertFalse(settings.exists());
    }

    @Test
    public void theAccountResultHandsNameAndTokenToTheEngine() {
        ActivityController<Home> home = ShownHome.show();
        Account account = new Account("ann", NativeCallbacks.YANDEX_TYPE_V2);
        // The shadow AccountManager holds the account and a token, so the result for request code
        // 14 carrying only the account name can be completed with that token.
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "YOUR_CLIENT_ID", "t0ken");

        shadowOf(home.get()).callOnActivityResult(14, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann"));
        // Idled because the token reaches CallbackAuth only through a callback on the main looper.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("CallbackAuth(ann, t0ken)"), EngineRecorder.calls("CallbackAuth("));
    }
}
