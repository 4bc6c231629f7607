/*
 * Stand-in for the Android 16 framework class android.app.wallpaper.WallpaperDescription, which the
 * SDK 35 android-all jar lacks. Robolectric's WallpaperManager shadow names it in methods for newer
 * SDKs, and resolving that shadow fails without the type, so WallpaperManager could not be had at
 * all. Only the type is needed: no SDK 35 code path uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
