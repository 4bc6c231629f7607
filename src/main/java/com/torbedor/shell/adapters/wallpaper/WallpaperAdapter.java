package com.torbedor.shell.adapters.wallpaper;

import android.graphics.Bitmap;

import com.torbedor.shell.adapters.Adapter;
import com.torbedor.shell.adapters.AdaptersHolder;

/**
 * Adapts functionality related to wallpaper
 */
public abstract class WallpaperAdapter extends Adapter {
    public WallpaperAdapter(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    /**
     * Reloads system wallpaper
     */
    public abstract void reloadWallpaper();
    /**
     * bIsLive tells whether the current wallpaper is a live one; the Android adapter passes it
     * straight to native code.
     */
    public abstract void reloadWallpaper(boolean bIsLive);

    /**
     * Recycles wallpaper resources
     */
    public abstract void recycleWallpaperResources();

    /**
     * crop asks for a crop screen before the file is applied; where the crop step is not used, the
     * file is applied as is.
     */
    public abstract void setWallpaperFromFile(String fileName, boolean crop);

    /**
     * Returns wallpaper
     */
    public abstract Bitmap getWallpaper();

    /**
     * Checks if system wallpaper was changed
     * and call ReloadWallpaper() if it was changed
     */
    public abstract void checkWallpaperChange();

    public abstract void setWallpaperDimension();
    /**
     * In the Android adapter these report the size of the last loaded wallpaper bitmap, taken
     * before any downscaling.
     */
    public abstract int getWallpaperDimensionWidth();
    public abstract int getWallpaperDimensionHeight();

    /*
     * Shift the wallpaper by this amount percentage horizontally
     * (0 - it is aligned completely to left side of screen, 1 - aligned to right side)
     * added behind the window
     */
    public abstract void moveBackground(float offsetX, float offsetY);

    /**
     * Native callback support
     */
    public abstract void getApplicationsForWallpaperChanging();

    /**
     * label must match a label reported by the last getApplicationsForWallpaperChanging() call.
     */
    public abstract void runApplicationForWallpaperChanging(String label);

    /**
     * Returns offset of footer etc.
     */
    public abstract int getFooterOffset();
}
