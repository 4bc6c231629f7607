/*
 * Reports whether a package holds a permission through PackageManager, and treats a null
 * permission as granted.
 */
package com.yandex.metrica;

import android.content.pm.PackageManager;

final class PermissionChecker {

    public static boolean hasPermission(PackageManager pkg, String packageName, String permission) {
        return permission == null || pkg.checkPermission(
                permission,
                packageName) == PackageManager.PERMISSION_GRANTED;
    }
}
