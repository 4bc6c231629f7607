/*
 * Covers two ways shortcuts reach the engine: through the add dialog, where picking an activity
 * that creates shortcuts starts it for a result, and through addShortcut directly. Each engine
 * call gives the name, the target intent as an intent: URI, an icon resource URI or a bitmap, and
 * a flag. Calls are compared with the adapter token removed.
 */
package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norvolin.shell3d.R;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShellContext;
import com.torbedor.shell.ShownHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> home;
    private ShortcutAdapter shortcuts;
    /**
     * The shortcut target, compared in its URI_INTENT_SCHEME form.
     */
    private final Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));

    @Before
    public void start() {
        home = ShownHome.show();
        shortcuts = ShownHome.nativeCallbacks().getShortcutAdapter();
        EngineRecorder.clear();
    }

    @After
    public void stop() {
        home.pause().stop().destroy();
    }

    @Test
    public void aShortcutPickedInTheAddDialogReachesTheEngineWithItsIntentAndIcon() {
        // The icon resource below belongs to the "android" package, so that package is installed
        // in the shadow package manager.
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        shadowOf(app.getPackageManager()).installPackage(system);
        // The only activity answering CREATE_SHORTCUT in the default category, so the dialog lists
        // just this one.
        ComponentName maker = new ComponentName("com.example.notes", "com.example.notes.NoteShortcut");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maker);
        IntentFilter create = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        create.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maker, create);
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = "android";
        icon.resourceName = "android:drawable/sym_def_app_icon";

        // the engine opens the add-shortcut dialog; the picked activity's result comes back as request code 5
        ShellContext.getInstance().showAddDialog(2);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // shown on Home's window, whose token a device needs to show it
        assertEquals(home.get().getWindow().getAttributes().token, dialog.getWindow().getAttributes().token);
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(Arrays.<Object>asList(5, maker), Arrays.<Object>asList(pick.requestCode, pick.intent.getComponent()));
        // A cancelled result adds nothing; only the OK result with intent, name and icon resource
        // that follows reaches the engine.
        shadowOf(home.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(home.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example").putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));

        // The icon resource becomes an android.resource URI of its package and resolved id, with
        // null in the bitmap slot.
        assertEquals(Arrays.asList("onShortcutAdded(Example, " + target.toUri(Intent.URI_INTENT_SCHEME) + ", android.resource://android/"
                + android.R.drawable.sym_def_app_icon + ", null, true)"), ImageAdapterTest.engineCalls());
    }

    @Test
    public void aBitmapIconGoesAsItIsNoIconGetsThePlaceholderAndNoIntentAddsNothing() {
        // A Bitmap icon is passed as it is and printed by the recorder as its class, and a missing
        // name gives null.
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), true);
        // With no icon, the app's dummy_icon resource is sent in its place.
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target), true);
        // Without EXTRA_SHORTCUT_INTENT nothing reaches the engine, so three adds give two calls.
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "No intent"), true);

        String uri = target.toUri(Intent.URI_INTENT_SCHEME);
        assertEquals(Arrays.asList("onShortcutAdded(null, " + uri + ", null, android.graphics.Bitmap, true)",
                "onShortcutAdded(null, " + uri + ", android.resource://com.norvolin.shell3d/" + R.drawable.dummy_icon + ", null, true)"),
                ImageAdapterTest.engineCalls());
    }
}
