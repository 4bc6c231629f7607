/*
 * Checks the Home widgets model through the shell context that the engine calls. It covers
 * picking, binding and configuring a widget, cancellations that free the app widget id, and
 * engine-driven init, add, listing and naming. It also covers transactions that move, size and
 * hide views, deletion and package removal, profiles, and backup and restore. Two providers are
 * installed, a clock with a configure activity and a note without one, and engine token 7 with
 * profile 0 is set before each test. App widget ids come from the shadow host, while the ids the
 * engine sees are the shell's own, counting from 1.
 */
package com.torbedor.shell.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;

import com.android.internal.appwidget.IAppWidgetService;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShellContext;
import com.torbedor.shell.ShownHome;
import com.torbedor.shell.data.WidgetsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class WidgetsModelTest {

    private static final String PKG = "com.example.clock";
    private static final String CLOCK = PKG + ".ClockWidget";
    /**
     * Shared tail of the clock's AddWidget and InitWidget calls: min size 160x80, package and
     * class, a 0 field, then min resize size 40x20.
     */
    private static final String CLOCK_CALL = "160, 80, " + PKG + ", " + CLOCK + ", 0, 40, 20)";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final AppWidgetProviderInfo clock = provider(PKG, "ClockWidget", "Clock", new ComponentName(PKG, PKG + ".Setup"));
    private final AppWidgetProviderInfo note = provider("com.example.note", "NoteWidget", "Note", null);
    private ActivityController<Home> home;
    private ShellContext.IShellContext shell;
    private AppWidgetHost host;

    /**
     * Both providers share min size 160x80, resize size 40x20 and the same icon resource id. Only
     * the clock has a configure activity.
     */
    private static AppWidgetProviderInfo provider(String pkg, String cls, String label, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + "." + cls);
        info.label = label;
        info.minWidth = 160;
        info.minHeight = 80;
        info.minResizeWidth = 40;
        info.minResizeHeight = 20;
        info.icon = 0x7f020001;
        info.configure = configure;
        return info;
    }

    @Before
    public void setUp() {
        widgets.addInstalledProvider(clock);
        widgets.addInstalledProvider(note);
        widgets.setAllowedToBindAppWidgets(true);
        home = ShownHome.show();
        // The model's own AppWidgetHost, read by reflection so its shadow can be told which id to
        // allocate next.
        host = ReflectionHelpers.getField(home.get().getWidgetsModel(), "widgetHost");
        shell = ShellContext.getInstance();
        // the engine gives its token before it adds or inits any widget
        shell.setWidgetToken(7, 0);
        EngineRecorder.clear();
    }

    @After
    public void tearDown() {
        // freedIds installs a proxy as the host class's static service. Clearing it keeps that
        // proxy from reaching later tests.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", null);
        home.pause().stop().destroy();
    }

    private IntentForResult started() {
        return shadowOf(home.get()).getNextStartedActivityForResult();
    }

    /** Lays Home out and draws its window, as the system does for a frame. */
    private void drawFrame() {
        // Idling 100 ms lets posted layout and transaction work run. The postWidgetScreenshot
        // calls checked below follow such a draw.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View window = home.get().getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A clock the engine put on the screen at its first start, drawn once; returns its id. */
    private int shownClock(int appWidgetId) {
        // The host's next allocation is fixed so the app widget id is known. The id returned is
        // the shell's own, for example 1 for the first widget.
        shadowOf(host).setAppWidgetIdToAllocate(appWidgetId);
        int id = shell.launcherWidgetInit(PKG, CLOCK);
        shell.restoreWidgetsInNative();
        drawFrame();
        // The init and first screenshot calls are cleared, so callers see only what their own
        // steps cause.
        EngineRecorder.clear();
        return id;
    }

    private View widgetView() {
        // The first child of the widget controller is the view of the only widget shown.
        return home.get().getWidgetController().getChildAt(0);
    }

    @Test
    public void aPickedWidgetIsConfiguredStoredAndShownToTheEngine() {
        // showAddDialog(1) starts the system picker with request code 1 and a newly allocated app
        // widget id in its extras.
        shell.showAddDialog(1);
        IntentForResult pick = started();
        assertEquals(1, pick.requestCode);
        int appWidgetId = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // the system's picker binds the chosen provider to the id it was given
        widgets.bindAppWidgetId(appWidgetId, clock.provider);
        Intent picked = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // An OK pick of a provider with a configure activity starts that activity with request
        // code 2. Only the configure activity's OK sends AddWidget, with shell id 1, followed
        // after a frame by one screenshot at 160x80.
        shadowOf(home.get()).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        IntentForResult configure = started();
        assertEquals(2, configure.requestCode);
        assertEquals(clock.configure, configure.intent.getComponent());
        shadowOf(home.get()).receiveResult(configure.intent, Activity.RESULT_OK, picked);
        drawFrame();

        assertEquals(Arrays.asList("AddWidget(7, true, 1, " + CLOCK_CALL, "postWidgetScreenshot(1, android.graphics.Bitmap, 160, 80)"),
                EngineRecorder.calls());
    }

    /** The system's app widget service, told of each id the host frees. */
    private List<Object> freedIds() {
        List<Object> freed = new ArrayList<Object>();
        // An empty listener map is put on the host before its service is replaced. The proxy
        // records each call's method name and second argument, which carries the app widget id.
        ReflectionHelpers.setField(AppWidgetHost.class, host, "mListeners", new SparseArray<Object>());
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", Proxy.newProxyInstance(
                IAppWidgetService.class.getClassLoader(), new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    freed.add(method.getName() + " " + args[1]);
                    return null;
                }));
        return freed;
    }

    @Test
    public void aCancelledBindPickOrConfigureFreesItsWidgetId() {
        List<Object> freed = freedIds();
        // With binding not allowed, addWidget asks through the bind activity, request code 12.
        // Cancelling it frees id 21.
        widgets.setAllowedToBindAppWidgets(false);
        shadowOf(host).setAppWidgetIdToAllocate(21);
        shell.addWidget(PKG, CLOCK, false);
        IntentForResult bind = started();
        assertEquals(12, bind.requestCode);
        shadowOf(home.get()).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);

        shadowOf(host).setAppWidgetIdToAllocate(22);
        // A cancelled pick frees 22, the id carried in its data.
        shell.showAddDialog(1);
        shadowOf(home.get()).receiveResult(started().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 22));

        // With binding allowed, the clock binds at once and its configure activity starts;
        // cancelling that frees 23. No cancel stores a widget, so AddWidget is never sent.
        widgets.setAllowedToBindAppWidgets(true);
        shadowOf(host).setAppWidgetIdToAllocate(23);
        shell.addWidget(PKG, CLOCK, false);
        shadowOf(home.get()).receiveResult(started().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 23));

        assertEquals(Arrays.asList("deleteAppWidgetId 21", "deleteAppWidgetId 22", "deleteAppWidgetId 23"), freed);
        assertEquals(Arrays.asList(), EngineRecorder.calls("AddWidget("));
    }

    @Test
    public void aCancelWithoutDataFreesTheIdOfThePendingPickOrConfigure() {
        List<Object> freed = freedIds();
        // Unlike the previous test, the results below carry no data, so the id to free must come
        // from the pending bind, pick or configure.
        widgets.setAllowedToBindAppWidgets(false);
        shadowOf(host).setAppWidgetIdToAllocate(701);
        shell.addWidget("com.example.note", "com.example.note.NoteWidget", false);
        // the system's bind dialog binds the id and answers OK with no data
        widgets.bindAppWidgetId(701, note.provider);
        // An OK bind with no data goes on with the pending id 701. The note has no configure
        // activity, so it is added at once as shell id 1, and 701 is never freed.
        shadowOf(home.get()).receiveResult(started().intent, Activity.RESULT_OK, null);

        shadowOf(host).setAppWidgetIdToAllocate(702);
        shell.showAddDialog(1);
        // A pick cancelled without data frees the pending 702.
        shadowOf(home.get()).receiveResult(started().intent, Activity.RESULT_CANCELED, null);

        widgets.setAllowedToBindAppWidgets(true);
        shadowOf(host).setAppWidgetIdToAllocate(603);
        shell.addWidget(PKG, CLOCK, false);
        IntentForResult configure = started();
        // A configure cancelled without data frees 603, so only 702 and 603 reach the service.
        assertEquals(2, configure.requestCode);
        shadowOf(home.get()).receiveResult(configure.intent, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("deleteAppWidgetId 702", "deleteAppWidgetId 603"), freed);
        assertEquals(Arrays.asList("AddWidget(7, true, 1, 160, 80, com.example.note, com.example.note.NoteWidget, 0, 40, 20)"),
                EngineRecorder.calls("AddWidget("));
    }

    @Test
    public void theEngineInitsAddsListsAndNamesWidgets() {
        // Only the note gets a preview image, which makes the last addWidgetInfo field true for
        // it.
        note.previewImage = 0x7f020002;
        shadowOf(host).setAppWidgetIdToAllocate(31);
        // The clock is inited as shell id 1, although the host allocates 31.
        // restoreWidgetsInNative then sends InitWidget for it.
        int clockId = shell.launcherWidgetInit(PKG, CLOCK);
        shell.restoreWidgetsInNative();
        shadowOf(host).setAppWidgetIdToAllocate(32);
        shell.addWidget("com.example.note", "com.example.note.NoteWidget", false);
        // loadAppWidgetList(7) sends one addWidgetInfo per installed provider, with its label, min
        // size, icon URI and whether it has a preview.
        shell.loadAppWidgetList(7);

        assertEquals(1, clockId);
        assertEquals(Arrays.asList("InitWidget(7, 1, " + CLOCK_CALL,
                "AddWidget(7, true, 2, 160, 80, com.example.note, com.example.note.NoteWidget, 0, 40, 20)",
                "addWidgetInfo(7, " + PKG + ", " + CLOCK + ", Clock, 160, 80, android.resource://" + PKG + "/" + 0x7f020001 + ", false)",
                "addWidgetInfo(7, com.example.note, com.example.note.NoteWidget, Note, 160, 80, android.resource://com.example.note/"
                        + 0x7f020002 + ", true)"), EngineRecorder.calls());
        assertEquals("Clock", shell.getWidgetName(1));
        assertEquals("Note", shell.getWidgetName(2));
        // The icon URI is built from the provider's icon, not from its preview image.
        assertEquals(Uri.parse("android.resource://com.example.note/" + 0x7f020001), shell.getIconUri(2));
    }

    @Test
    public void aTransactionShowsResizesAndHidesWidgetsThenFinishes() {
        int id = shownClock(41);
        // Shows the widget at 10,20 and sizes it to 200x100. After a frame the view sits there, a
        // screenshot at the new size is sent, and then finishTransaction(true).
        WidgetTransaction show = new WidgetTransaction(true);
        show.showWidget(id, 10, 20, false);
        show.changeWidgetSize(id, 200, 100);
        shell.postApplyTransaction(show);
        drawFrame();
        View widget = widgetView();
        assertEquals(Arrays.asList(10, 20, 200, 100), Arrays.asList(widget.getLeft(), widget.getTop(), widget.getWidth(), widget.getHeight()));

        WidgetTransaction hide = new WidgetTransaction(true);
        // Hiding moves the view's top to -10000 instead of removing it. It again sends a
        // screenshot and finishTransaction(true).
        hide.hideWidget(id);
        shell.postApplyTransaction(hide);
        drawFrame();

        assertEquals(-10000, widget.getTop());
        String shot = "postWidgetScreenshot(1, android.graphics.Bitmap, 200, 100)";
        assertEquals(Arrays.asList(shot, "finishTransaction(true)", shot, "finishTransaction(true)"), EngineRecorder.calls());
    }

    @Test
    public void aMoveKeepsAHiddenWidgetHiddenNoSizeIsIgnoredAndPauseCancelsAPendingTransaction() {
        int id = shownClock(51);
        WidgetTransaction local = new WidgetTransaction(false);
        // Built with false, this transaction sends no finishTransaction. The widget stays at top
        // -10000, and the size change with zero width is ignored, leaving the width at 160.
        local.showWidget(id, 10, 20, true);
        local.changeWidgetSize(id, 0, 50);
        shell.postApplyTransaction(local);
        drawFrame();
        assertEquals(Arrays.asList(-10000, 160), Arrays.asList(widgetView().getTop(), widgetView().getWidth()));

        // This transaction needs no redraw and finishes at once with true. The size change after
        // it is still pending when pause cancels it with false, and no screenshot is sent.
        WidgetTransaction moved = new WidgetTransaction(true);
        moved.showWidget(id, 10, 20, false);
        shell.postApplyTransaction(moved);
        ShadowLooper.idleMainLooper();
        WidgetTransaction pending = new WidgetTransaction(true);
        pending.changeWidgetSize(id, 200, 100);
        shell.postApplyTransaction(pending);
        ShadowLooper.idleMainLooper();
        home.pause();
        home.resume();

        // nothing to redraw finishes at once; a pending one is cancelled by pause
        assertEquals(Arrays.asList("finishTransaction(true)", "finishTransaction(false)"), EngineRecorder.calls("finishTransaction("));
        assertEquals(Arrays.asList(), EngineRecorder.calls("postWidgetScreenshot("));
    }

    @Test
    public void deletedWidgetsAndThoseOfUnavailablePackagesAreRemoved() {
        int clockId = shownClock(61);
        shadowOf(host).setAppWidgetIdToAllocate(62);
        // The note is added as shell id 2 and deleted before any screenshot was taken, which sends
        // DeleteWidget(7, 2).
        shell.addWidget("com.example.note", "com.example.note.NoteWidget", false);
        // deleted before its first screenshot was taken
        shell.widgetDelete(2);
        // Making the clock's package unavailable deletes the clock too. After a frame neither
        // widget sends a screenshot, no views remain and no stored rows are left.
        app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] {PKG}));
        drawFrame();

        assertEquals(Arrays.asList("DeleteWidget(7, 2)", "DeleteWidget(7, " + clockId + ")"), EngineRecorder.calls("DeleteWidget("));
        assertEquals(Arrays.asList(), EngineRecorder.calls("postWidgetScreenshot("));
        assertEquals(0, home.get().getWidgetController().getChildCount());
        try (Cursor rows = app.getContentResolver().query(WidgetsContract.BaseWidgetInfoContract.getContentUri(app), null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /**
     * Counts the stored widget rows of one profile.
     */
    private int rowsOfProfile(int profile) {
        try (Cursor rows = app.getContentResolver().query(WidgetsContract.BaseWidgetInfoContract.getContentUri(app), null,
                "profile_id = ?", new String[] {String.valueOf(profile)}, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void widgetsAreKeptUnderTheEnginesProfileAndLeaveTheScreenshotQueueWhenRemoved() {
        // The note is stored under profile 2, the second argument of the token call.
        shell.setWidgetToken(7, 2);
        shadowOf(host).setAppWidgetIdToAllocate(81);
        shell.addWidget("com.example.note", "com.example.note.NoteWidget", false);
        // another profile is restored before the widget's first screenshot
        shell.setWidgetToken(7, 0);
        // Restoring profile 0 shows none of profile 2's widgets, while profile 2's row stays
        // stored.
        shell.restoreWidgets();
        shell.restoreWidgetsInController();
        drawFrame();
        assertEquals(0, home.get().getWidgetController().getChildCount());
        assertEquals(1, rowsOfProfile(2));

        shell.setWidgetToken(7, 2);
        // Restoring profile 2 brings the view back. Removing its package before a screenshot
        // deletes its row and keeps it from being screenshot.
        shell.restoreWidgets();
        shell.restoreWidgetsInController();
        assertEquals(1, home.get().getWidgetController().getChildCount());
        // its package goes away before the restored view's first screenshot
        app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] {"com.example.note"}));
        drawFrame();

        assertEquals(0, rowsOfProfile(2));
        assertEquals(Arrays.asList(), EngineRecorder.calls("postWidgetScreenshot("));
    }

    @Test
    public void widgetsAreBackedUpAndRestoredUnderTheirIds() throws Exception {
        shownClock(71);
        int id = shownClock(72);
        // The first clock, shell id 1, is deleted, so only the second is written to the backup.
        shell.widgetDelete(1);
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        assertTrue(shell.backup(new DataOutputStream(backup)));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        // Expected bytes: the widget's shell id, class and package, then an int -1 ending the list
        // and a false flag. The no-widget stream below shows that -1 alone ends an empty list.
        out.writeInt(id);
        out.writeUTF(CLOCK);
        out.writeUTF(PKG);
        out.writeInt(-1);
        out.writeBoolean(false);
        assertEquals(Arrays.toString(expected.toByteArray()), Arrays.toString(backup.toByteArray()));

        EngineRecorder.clear();
        shadowOf(host).setAppWidgetIdToAllocate(73);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(backup.toByteArray()));
        // Restoring with version 20024 reads the whole stream. The widget keeps shell id 2
        // although the host allocates 73, and it is added and inited without starting its
        // configure activity. After a frame it is screenshot once.
        assertTrue(shell.restore(in, 20024));
        shell.restoreWidgets();
        shell.restoreWidgetsInController();
        shell.restoreWidgetsInNative();
        drawFrame();

        // restored without its configure activity, under the id it had
        assertEquals(0, in.available());
        assertEquals(Arrays.asList("AddWidget(7, true, 2, " + CLOCK_CALL, "InitWidget(7, 2, " + CLOCK_CALL,
                "postWidgetScreenshot(2, android.graphics.Bitmap, 160, 80)"), EngineRecorder.calls());
        assertEquals(1, home.get().getWidgetController().getChildCount());
    }

    @Test
    public void onlyBackupsFromVersion20024OnEndWithTheFlag() throws Exception {
        // Four bytes that read as int -1 with no widget before it, then one flag byte.
        byte[] noWidgets = {-1, -1, -1, -1, 0};
        DataInputStream older = new DataInputStream(new ByteArrayInputStream(noWidgets));
        // With version 20023 the flag byte is not read and stays in the stream. From 20024 on it
        // is read.
        assertTrue(shell.restore(older, 20023));
        assertEquals(1, older.available());
        DataInputStream newer = new DataInputStream(new ByteArrayInputStream(noWidgets));
        assertTrue(shell.restore(newer, 20024));
        assertEquals(0, newer.available());
    }
}
