/*
 * Declares the native functions that Java code calls directly without an object, covering search,
 * settings import and the widgets the engine shows.
 */
package com.torbedor.shell.opengl;

import android.graphics.Bitmap;

/**
 * Static calls from Java into the native engine.
 */
public class NativeCalls {

    public static native void handleSearchRequest();

    public static native void importSettings(String path);

    public static native void postWidgetScreenshot(int id, Bitmap bitmap, int width, int height);

    /**
     * Unlike InitWidget, this carries an isNew flag; both take sizes and the provider's package
     * and class names.
     */
    public static native void AddWidget(int token, boolean isNew, int id, int minWidth, int minHeight, String packageName,
            String className, int resizeMode, int minResizeWidth, int minResizeHeight);

    public static native void InitWidget(int token, int id, int minWidth, int minHeight, String packageName,
            String className, int resizeMode, int minResizeWidth, int minResizeHeight);

    public static native void DeleteWidget(int token, int id);

    public static native boolean isYandexPhone();
}
