/*
 * Drives the wallpaper adapter taken from the shown Home's callbacks. It checks what the adapter
 * asks of the system wallpaper manager, the package manager, the window session and the engine.
 * EngineRecorder is cleared after Home shows, so each test sees only the engine calls its own
 * steps cause. Reflection replaces framework internals where Robolectric's shadows give no usable
 * answer: the wallpaper service and cached bitmap in one test, and the window session in another.
 */
package com.torbedor.shell.adapters.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.IWindowSession;
import android.view.WindowManagerGlobal;

import com.norvolin.shell3d.R;
import com.torbedor.shell.Home;
import com.torbedor.shell.ShownHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import enginestub.EngineRecorder;

@RunWith(RobolectricTestRunner.class)
public class WallpaperAdapterAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Home> home;
    private WallpaperAdapter wallpaper;

    @Before
    public void start() {
        home = ShownHome.show();
        wallpaper = ShownHome.nativeCallbacks().getWallpaperAdapter();
        EngineRecorder.clear();
    }

    @After
    public void stop() {
        home.pause().stop().destroy();
    }

    @Test
    public void currentWallpaperIsScaledToThePixelCapAndForgottenOnRecycle() throws Exception {
        // the system's current wallpaper: the framework's cached bitmap, with no wallpaper service
        // (Robolectric's answers that wallpapers are unsupported)
        Object globals = ReflectionHelpers.getStaticField(WallpaperManager.class, "sGlobals");
        // The real service is kept so the finally block can put it back for later tests.
        Object service = ReflectionHelpers.getField(globals, "mService");
        // With no service, the manager falls back to the cached bitmap installed below.
        ReflectionHelpers.setField(globals, "mService", null);
        // The cached wallpaper is a 1920x1080 bitmap for this user under the system flag. It is
        // built through the class's hidden constructor, since the class has no public one.
        Object cached = ReflectionHelpers.callConstructor(Class.forName("android.app.WallpaperManager$CachedWallpaper"),
                ClassParameter.from(Bitmap.class, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)),
                ClassParameter.from(int.class, app.getUserId()), ClassParameter.from(int.class, WallpaperManager.FLAG_SYSTEM));
        ReflectionHelpers.setField(globals, "mCachedWallpaper", cached);
        // The adapter's read of the current wallpaper runs with this permission granted.
        shadowOf(app).grantPermissions("android.permission.READ_WALLPAPER_INTERNAL");
        try {
            Bitmap bitmap = wallpaper.getWallpaper();

            // The returned bitmap is shrunk to 1196x672, about 0.62 of each side, so the 16:9
            // shape stays. The dimension getters still report the source size of 1920x1080.
            assertEquals(Arrays.asList(1196, 672, 1920, 1080), Arrays.asList(bitmap.getWidth(), bitmap.getHeight(),
                    wallpaper.getWallpaperDimensionWidth(), wallpaper.getWallpaperDimensionHeight()));
            // Recycling drops the adapter's kept bitmap, so the next getWallpaper loads afresh
            // instead of returning the 1920-wide cached one.
            wallpaper.recycleWallpaperResources();
            wallpaper.getWallpaper();
            // the forgotten bitmap is gone; what loads now is the framework's default wallpaper
            assertNotEquals(1920, wallpaper.getWallpaperDimensionWidth());
        } finally {
            ReflectionHelpers.setField(globals, "mService", service);
        }
    }

    @Test
    public void reloadAndChangeBroadcastNotifyTheEngineButAnUnchangedCheckDoesNot() {
        // reloadWallpaper sends one notifyChange(false). checkWallpaperChange sends none, because
        // the wallpaper has not changed. The change broadcast, delivered once the main looper
        // idles, sends the second one.
        wallpaper.reloadWallpaper();
        wallpaper.checkWallpaperChange();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("notifyChange(false)", "notifyChange(false)"), EngineRecorder.calls());
    }

    @Test
    public void wallpaperAppsAreSentToTheEngineAndOneStartsByItsLabel() {
        // A fake wallpaper picker app. Its label is the name the engine is given and later uses to
        // pick it, and its activity is the component that gets started.
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = "Walls";
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "com.example.walls.Pick";
        info.activityInfo.packageName = "com.example.walls";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.walls";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), info);

        // Each app found for ACTION_SET_WALLPAPER is sent to the engine with its label and an
        // android.resource URI of the shell's dummy icon.
        wallpaper.getApplicationsForWallpaperChanging();
        // A label that no app has starts nothing. "Walls" starts the matching activity with the
        // same action, and nothing else is started.
        wallpaper.runApplicationForWallpaperChanging("Other");
        wallpaper.runApplicationForWallpaperChanging("Walls");

        assertEquals(Arrays.asList("addWallpaperApp(Walls, android.resource://com.norvolin.shell3d/" + R.drawable.dummy_icon + ")"),
                EngineRecorder.calls());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.walls", "com.example.walls.Pick"), started.getComponent());
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wallpaperIsSetFromAFile() throws Exception {
        // A 40x30 PNG in the cache directory stands for the file the user picked.
        File file = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        wallpaper.setWallpaperFromFile(file.getPath(), true);

        WallpaperManager wm = (WallpaperManager) app.getSystemService(Context.WALLPAPER_SERVICE);
        // The system bitmap stored through the shadow wallpaper manager keeps the file's 40x30
        // size, so it was not scaled.
        Bitmap set = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(Arrays.asList(40, 30), Arrays.asList(set.getWidth(), set.getHeight()));
    }

    @Test
    public void offsetsMoveTheWallpaperBehindTheWindowAndTheDimensionAsksTheEngine() {
        Activity activity = home.get();
        // The real session is kept so the proxy can pass every call on to it. Before passing on
        // setWallpaperPosition, the proxy notes its first three arguments: window token, x offset
        // and y offset.
        final IWindowSession session = WindowManagerGlobal.getWindowSession();
        final List<Object> positions = new ArrayList<Object>();
        // Robolectric's shadow hands out its static windowSession, so replacing that field routes
        // the adapter's window calls through the proxy.
        ReflectionHelpers.setStaticField(ShadowWindowManagerGlobal.class, "windowSession", Proxy.newProxyInstance(
                IWindowSession.class.getClassLoader(), new Class<?>[] {IWindowSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setWallpaperPosition")) {
                        positions.addAll(Arrays.asList(args[0], args[1], args[2]));
                    }
                    return method.invoke(session, args);
                }));

        // moveBackground positions the wallpaper behind Home's decor window at the given offsets.
        // The only engine call recorded by these two steps is the single query asserted below.
        wallpaper.moveBackground(0.5f, 0f);
        wallpaper.setWallpaperDimension();

        assertEquals(Arrays.asList(activity.getWindow().getDecorView().getWindowToken(), 0.5f, 0f), positions);
        assertEquals(Arrays.asList("isYandexPhone()"), EngineRecorder.calls());
    }
}
