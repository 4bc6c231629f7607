/*
 * Asks the package manager which package installed an app, and turns any lookup failure into null.
 */
package com.yandex.metrica;

import android.content.Context;

final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * The package that installed packageName, or null when it is unknown.
     */
    static String getInstallerPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (Exception e) {
            return null;
        }
    }
}
