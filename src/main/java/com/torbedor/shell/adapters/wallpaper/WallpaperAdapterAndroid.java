/*
 * Implements the wallpaper adapter on top of the Android WallpaperManager and talks to native code
 * through the two static native methods at the end. onCreate must run first: it stores the
 * context, fetches the WallpaperManager and the current WallpaperInfo, and registers a receiver.
 * On each wallpaper-changed broadcast, that receiver stores the new info and calls
 * reloadWallpaper, which reports live or static to native through notifyChange.
 * getApplicationsForWallpaperChanging fills a label-keyed list of set-wallpaper activities and
 * pushes each one to native, and runApplicationForWallpaperChanging later launches entries from
 * that list by label. Bitmap loading, size suggestions and offset moves all go through the same
 * WallpaperManager.
 */
package com.torbedor.shell.adapters.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import com.torbedor.shell.ShellContext;
import com.torbedor.shell.adapters.AdaptersHolder;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.shell.opengl.NativeCalls;
import com.torbedor.util.broadcastreceiver.DecoratedBroadcastReceiver;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.programlist.ProgramsUtil;
import com.norvolin.shell3d.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WallpaperAdapterAndroid extends WallpaperAdapter {
    /**
     * Pixel budget for the bitmap returned by loadWallpaper; larger wallpapers are scaled down to
     * about this many pixels, keeping the aspect ratio.
     */
    private static final double MAXIMUM_PIXEL_COUNT = 804864.0;
    /**
     * Multiplier on the short screen side, used for the suggested wallpaper width on screens that
     * are neither phones nor large in setWallpaperDimension.
     */
    private static final float WALLPAPER_SCREENS_SPAN = 2f;
    private static final Logger logger = Loggers.getLogger(WallpaperAdapterAndroid.class.getName());

    /**
     * Last live flag passed to reloadWallpaper; true when a WallpaperInfo was present.
     */
    private boolean mWallpaperLive = false;
    /**
     * Width and height of the full, unscaled system bitmap from the last successful loadWallpaper;
     * both stay 0 until one succeeds.
     */
    private int mWallpaperWidth;
    private int mWallpaperHeight;

    /**
     * One entry per set-wallpaper activity found by getApplicationsForWallpaperChanging;
     * runApplicationForWallpaperChanging looks entries up by label.
     */
    private static class WallpaperApp {
        CharSequence label;
        String packageName;
        String className;
        Intent baseIntent;

        public WallpaperApp(CharSequence label, String packageName, String className, Intent baseIntent) {
            this.label = label;
            this.packageName = packageName;
            this.className = className;
            this.baseIntent = baseIntent;
        }

        Intent getIntent() {
            // Copies the shared base intent, so setting a component or extras here never changes
            // the intent held by the other entries.
            Intent mainIntent = new Intent(baseIntent);
            if (packageName != null && className != null) {
                mainIntent.setClassName(packageName, className);
            }
            else {
                // no component known, fall back to a shortcut request
                mainIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
                mainIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            }
            return mainIntent;
        }
    }

    /**
     * Rebuilt from scratch by each getApplicationsForWallpaperChanging call; it must be filled
     * before runApplicationForWallpaperChanging can find anything.
     */
    private List<WallpaperApp> wallpaperApps = new ArrayList<WallpaperApp>();

    private Context context;
    /**
     * Fires on each wallpaper-changed broadcast and reads wm, so it may only be registered after
     * onCreate has set wm.
     */
    private DecoratedBroadcastReceiver receiver = new DecoratedBroadcastReceiver(Intent.ACTION_WALLPAPER_CHANGED, new DecoratedBroadcastReceiver.IActionListener() {
        @Override
        public void onAction(Context context, Intent intent) {
            setNewWallpaperInfo(wm.getWallpaperInfo());
        }
    });
    private WallpaperManager wm;
    /**
     * Info last seen by checkWallpaperChange or the receiver; null means a static wallpaper.
     */
    private WallpaperInfo wallpaperInfo;

    public WallpaperAdapterAndroid(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    private boolean isScreenLarge() {
        // True only when the screen_type integer resource equals the ten-inch tablet type.
        return context.getResources().getInteger(com.norvolin.shell3d.R.integer.screen_type) == ShellContext.SCREEN_TYPE_TABLET10;
    }

    @Override
    protected void onCreate(Context context, NativeCallbacks nativeCallbacks) {
        this.context = context;

        // Fetched before the receiver is registered, because the receiver callback uses wm.
        wm = (WallpaperManager)context.getSystemService(Context.WALLPAPER_SERVICE);
        wallpaperInfo = wm.getWallpaperInfo();

        context.registerReceiver(receiver, receiver.getIntentFilter());
    }

    @Override
    protected void onDestroy(Context context) {
        // Pairs with registerReceiver in onCreate; the platform throws if the receiver was never
        // registered.
        context.unregisterReceiver(receiver);
    }

    protected Bitmap loadWallpaper() {
        Bitmap bitmap = null;
        Throwable th = null;
        try {
            // Any RuntimeException here, including one caused by a null bitmap from getBitmap, or
            // an OutOfMemoryError is caught below and turns into a null result.
            Bitmap result = this.wm.getBitmap();
            int width = result.getWidth();
            int height = result.getHeight();
            // Stores the size before scaling, so the dimension getters report the system bitmap
            // size rather than the size of the returned bitmap.
            this.mWallpaperWidth = width;
            this.mWallpaperHeight = height;
            // Example: 2000x1000 is 2,000,000 pixels, dscale = sqrt(2,000,000 / 804,864) ≈ 1.576,
            // giving 1268x634, about 803,900 pixels, just under the budget. Dividing both sides by
            // the same factor keeps the aspect ratio.
            if (width * height > MAXIMUM_PIXEL_COUNT) {
                double dscale = Math.sqrt(width * height / MAXIMUM_PIXEL_COUNT);
                width = (int) (width / dscale);
                height = (int) (height / dscale);
            }
            // Filtering is off, so scaling takes nearest pixels; when no scaling was needed, the
            // copy has the source size.
            bitmap = Bitmap.createScaledBitmap(result, width, height, false);
        } catch (RuntimeException e) {
            th = e;
        } catch (OutOfMemoryError e) {
            th = e;
        }
        if (th != null) {
            bitmap = null;
            logger.w("Unable to load wallpaper!", th);
        }
        return bitmap;
    }

    /**
     * Return true to keep a resolved activity, false to drop it.
     */
    public interface IFilter {
        boolean filter(ResolveInfo resolveInfo);
    }

    private List<ResolveInfo> getIntentItems(Context context, Intent mainIntent, IFilter filter) {
        final PackageManager packageManager = context.getPackageManager();
        // Results are sorted by display name before filtering, so the native list and
        // wallpaperApps come out in label order.
        final List<ResolveInfo> tempSet = packageManager.queryIntentActivities(mainIntent, 0);
        Collections.sort(tempSet, new ResolveInfo.DisplayNameComparator(packageManager));
        if (tempSet == null) {
            return new ArrayList<ResolveInfo>();
        }
        Iterator<ResolveInfo> iterator = tempSet.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            // A null filter keeps every item.
            if ((filter != null) && !filter.filter(resolveInfo)) {
                iterator.remove();
            }
        }
        return tempSet;
    }

    @Override
    public void getApplicationsForWallpaperChanging() {
        final PackageManager packageManager = context.getPackageManager();

        // This one intent instance becomes the base of every WallpaperApp built below;
        // WallpaperApp.getIntent copies it before changing anything.
        final Intent mainIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        final List<ResolveInfo> list = getIntentItems(context, mainIntent, null);

        wallpaperApps.clear();
        for (ResolveInfo resolveInfo : list) {
            final String label = resolveInfo.loadLabel(packageManager).toString();
            int iconId;
            String packageName = null;
            String className = null;
            String iconString = null;

            if (resolveInfo.activityInfo != null) {
                packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                className = resolveInfo.activityInfo.name;
                iconId = resolveInfo.activityInfo.icon;
                if (iconId == 0) {
                    iconId = resolveInfo.activityInfo.applicationInfo.icon;
                }
                if (iconId != 0) {
                    Drawable d = packageManager.getDrawable(packageName, iconId, resolveInfo.activityInfo.applicationInfo);
                    if (d != null) {
                        iconString = String.format("%s://%s/%d", ContentResolver.SCHEME_ANDROID_RESOURCE, packageName, iconId);
                    }
                }
            }

            // Fallback when there is no activity info or no loadable icon: this app's own
            // dummy_icon resource, in the same URI form.
            if (iconString == null) {
                iconId = R.drawable.dummy_icon;
                iconString = String.format("%s://%s/%d", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), iconId);
            }

            WallpaperApp wallpaperApp = new WallpaperApp(label, packageName, className, mainIntent);
            wallpaperApps.add(wallpaperApp);

            // Native receives each label and icon URI in the same order as wallpaperApps.
            addWallpaperApp(label, iconString);
        }
    }

    @Override
    public void runApplicationForWallpaperChanging(String label) {
        // Matches by exact label; if two entries share a label, each of them is launched, and an
        // unknown label launches nothing.
        for (WallpaperApp wallpaperApp : wallpaperApps) {
            if (wallpaperApp.label.equals(label)) {
                Intent intent = wallpaperApp.getIntent();
                // the adapter's context is the Application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ProgramsUtil.startActivitySafely(context, intent);
            }
        }
    }

    private static boolean wallpaperInfoEqual(WallpaperInfo info1, WallpaperInfo info2) {
        // Exactly one null means unequal; two nulls fall through to true.
        if ((info1 != null && info2 == null) || (info1 == null && info2 != null)) {
            return false;
        }
        if (info1 != null) {
            // Equality uses only package and service name, so two infos for the same service
            // compare equal.
            if (!info1.getPackageName().equals(info2.getPackageName())) {
                return false;
            }
            if (!info1.getServiceName().equals(info2.getServiceName())) {
                return false;
            }
        }
        return true;
    }

    private void setNewWallpaperInfo(WallpaperInfo info) {
        this.wallpaperInfo = info;
        // A non-null info marks a live wallpaper.
        reloadWallpaper(info != null);
    }

    @Override
    public void checkWallpaperChange() {
        WallpaperInfo newInfo = wm.getWallpaperInfo();
        // Reloads only when the info differs, so repeated calls with no change do not notify
        // native.
        if (!wallpaperInfoEqual(newInfo, this.wallpaperInfo)) {
            setNewWallpaperInfo(newInfo);
        }
    }

    @Override
    public void setWallpaperFromFile(String fileStr, boolean crop) {
        try {
            // Exceptions from WallpaperUtils are logged by message only and are not rethrown.
            WallpaperUtils.setWallpaperFromFile(context, wm, fileStr, crop);
        } catch (Exception exc) {
            logger.e(exc.getMessage());
        }
    }

    @Override
    public void reloadWallpaper() {
        // Applies the same live rule as setNewWallpaperInfo but does not update the stored
        // wallpaperInfo.
        reloadWallpaper(wm.getWallpaperInfo() != null);
    }

    /**
     * Shift the wallpaper by this amount percentage horizontally and vertically
     * (0 - it is aligned completely to left side of screen, 1 - aligned to right side)
     * added behind the window
     */
    @Override
    public void moveBackground(final float offsetX, final float offsetY) {
        final IBinder windowToken = getWindowToken();
        // Does nothing when there is no window token or when onCreate has not yet set wm.
        if (windowToken != null) {
            if (wm != null) {
                wm.setWallpaperOffsets(windowToken, offsetX, offsetY);
            }
        }
    }

    /**
     * Reloads system wallpaper
     */
    @Override
    public void reloadWallpaper(boolean isLive) {
        mWallpaperLive = isLive;
        // Only the live flag goes to native; the bitmap itself is fetched separately through
        // getWallpaper.
        notifyChange(mWallpaperLive);
    }

    /**
     * Recycles wallpaper resources
     */
    @Override
    public void recycleWallpaperResources() {
        logger.d(">> recycleWallpaperResources");
        WallpaperUtils.recycleWallpaperResources(context);
        logger.d("<< recycleWallpaperResources");
    }

    private static float wallpaperTravelToScreenWidthRatio(int width, int height) {
        final float aspect = (float)width / height;

        // Linear in the aspect ratio. Example: 1280x800 gives aspect 1.6, and 0.30769226 * 1.6 +
        // 1.0076923 ≈ 1.5.
        return 0.30769226f * aspect + 1.0076923f;
    }

    @Override
    public void setWallpaperDimension() {
        // A size is suggested only when this NativeCalls device check passes; otherwise the method
        // does nothing.
        if (NativeCalls.isYandexPhone()) {
            Point minDims = new Point();
            Point maxDims = new Point();

            WindowManager windowManager = ShellContext.getInstance().getActivity().getWindowManager();
            // Before JELLY_BEAN only the current size is available, so the min and max points get
            // the same value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                windowManager.getDefaultDisplay().getCurrentSizeRange(minDims, maxDims);
            }
            else {
                windowManager.getDefaultDisplay().getSize(minDims);
                windowManager.getDefaultDisplay().getSize(maxDims);
            }

            int maxDim = Math.max(maxDims.x, maxDims.y);
            int minDim = Math.min(minDims.x, minDims.y);

            // From JELLY_BEAN_MR1, the real display size replaces both values found above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point realSize = new Point();
                windowManager.getDefaultDisplay().getRealSize(realSize);
                maxDim = Math.max(realSize.x, realSize.y);
                minDim = Math.min(realSize.x, realSize.y);
            }

            int unlimitedWidth;
            int unlimitedHeight;
            // Phones get a portrait-shaped wallpaper: the short side as width, the long side as
            // height.
            if (ShellContext.getInstance().getScreenType() == ShellContext.SCREEN_TYPE_PHONE) {
                unlimitedWidth = minDim;
                unlimitedHeight = maxDim;
            }
            else {
                unlimitedHeight = maxDim;
                if (isScreenLarge()) {
                    // for tablets (large screens)
                    float ratio = wallpaperTravelToScreenWidthRatio(maxDim, minDim);
                    // Example: a 1280x800 tablet gives ratio 1.5, so the suggestion is 1920 wide
                    // by 1280 high.
                    unlimitedWidth = (int)((float)maxDim * ratio);
                }
                else {
                    // Width is twice the short side but never less than the long side. Example:
                    // 800x1280 gives max(1600, 1280) = 1600.
                    unlimitedWidth = Math.max((int)(minDim * WALLPAPER_SCREENS_SPAN), maxDim);
                }
            }

            final int suggestingWidth = unlimitedWidth;
            final int suggestingHeight = unlimitedHeight;
            // The suggestion runs on its own thread, so this method can return before the
            // WallpaperManager call completes.
            new Thread("setWallpaperDimension") {
                @Override
                public void run() {
                    wm.suggestDesiredDimensions(suggestingWidth, suggestingHeight);
                }
            }.start();
        }
    }

    @Override
    public int getWallpaperDimensionWidth() {
        return mWallpaperWidth;
    }

    @Override
    public int getWallpaperDimensionHeight() {
        return mWallpaperHeight;
    }

    @Override
    public int getFooterOffset() {
        int result = 0;
        // Below API 18, or when the system has no navigation_bar_height dimen, the offset is 0.
        if (Build.VERSION.SDK_INT >= 18) {     // Jelly Bean MR2 (4.3)
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @Override
    public Bitmap getWallpaper() {
        // Each call decodes and scales the system wallpaper again; no bitmap is cached.
        return loadWallpaper();
    }

    private IBinder getWindowToken() {
        return ShellContext.getInstance().getWindowToken();
    }

    /**
     * Both methods are implemented in native code; addWallpaperApp is called once per entry during
     * getApplicationsForWallpaperChanging.
     */
    public static native void addWallpaperApp(String label, String iconUri);

    public static native void notifyChange(boolean isLive);
}
