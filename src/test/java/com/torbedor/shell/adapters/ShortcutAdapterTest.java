package com.torbedor.shell.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norvolin.shell3d.R;
import com.torbedor.shell.opengl.NativeCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class ShortcutAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NativeCallbacks nc;
    private ShortcutAdapter shortcuts;
    private final Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));

    @Before
    public void start() {
        nc = new NativeCallbacks(app);
        nc.Start();
        ShadowLooper.idleMainLooper();
        shortcuts = nc.getShortcutAdapter();
        EngineRecorder.clear();
    }

    @After
    public void stop() {
        nc.Stop();
    }

    @Test
    public void createdShortcutReachesTheEngineWithItsIntentAndIcon() {
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        shadowOf(app.getPackageManager()).installPackage(system);
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = "android";
        icon.resourceName = "android:drawable/sym_def_app_icon";

        // ShellActivity.onActivityResult hands an OK result of request code 5 to the adapter
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example").putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon), true);

        assertEquals(Arrays.asList("onShortcutAdded(Example, " + target.toUri(Intent.URI_INTENT_SCHEME) + ", android.resource://android/"
                + android.R.drawable.sym_def_app_icon + ", null, true)"), ImageAdapterTest.engineCalls());
    }

    @Test
    public void aBitmapIconGoesAsItIsNoIconGetsThePlaceholderAndNoIntentAddsNothing() {
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), true);
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target), true);
        shortcuts.addShortcut(new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "No intent"), true);

        String uri = target.toUri(Intent.URI_INTENT_SCHEME);
        assertEquals(Arrays.asList("onShortcutAdded(null, " + uri + ", null, android.graphics.Bitmap, true)",
                "onShortcutAdded(null, " + uri + ", android.resource://com.norvolin.shell3d/" + R.drawable.dummy_icon + ", null, true)"),
                ImageAdapterTest.engineCalls());
    }
}
