/*
 * Handles broadcasts that carry or trigger the sharing of a device id between apps that hold this
 * provider. A SYNC broadcast with cause CAUSE_DEVICE_ID stores its SYNC_DATA id in this app's own
 * provider through update. A package-added or data-cleared broadcast for a package whose installer
 * is this app reads the id from this app's provider. It then writes that id into the provider of
 * the same name in that package. Broadcasts marked as sent from this app's own package are
 * ignored.
 */
package com.yandex.metrica;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

public class MetricaEventHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String fromPackage = intent.getStringExtra("SYNC_FROM_PKG");
        // Skips broadcasts this package sent, so an app never syncs with itself.
        if (fromPackage != null && fromPackage.equals(context.getPackageName())) {
            return;
        }
        String action = intent.getAction();
        String cause = intent.getStringExtra("CAUSE");
        ContentProviderClient client = null;

        if ("com.yandex.metrica.intent.action.SYNC".equals(action) && "CAUSE_DEVICE_ID".equals(cause)) {
            String deviceId = intent.getStringExtra("SYNC_DATA");
            String targetPackageUri = String.format(Locale.US, MetricaContentProvider.URI_TEMPLATE, context.getPackageName());
            ContentValues values = new ContentValues();
            values.put("DEVICE_ID", deviceId);

            // Ids rejected by StringUtils.isEmpty are not stored, and any failure of the update is
            // dropped.
            if (!StringUtils.isEmpty(deviceId)) {
                try {
                    context.getContentResolver().update(Uri.parse(targetPackageUri), values, null, null);
                } catch (Exception e) {
                }
            }
        }

        // A SYNC broadcast returns here, since its action is neither of these.
        boolean installOrUpgrade =
                Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action);
        if (!installOrUpgrade) {
            return;
        }
        String dataString = intent.getDataString();
        // The data string has the form package:com.example, so everything after the first colon is
        // the package name.
        int index = dataString.indexOf(":");
        String fromPkg = dataString.substring(index + 1, dataString.length());
        // Only packages whose installer, as reported by PackageUtils, is this app receive the id.
        String installedFrom = PackageUtils.getInstallerPackage(context, fromPkg);

        if (!context.getPackageName().equals(installedFrom)) {
            return;
        }
        intent.putExtra("SYNC_DATA", fromPkg);
        Cursor cursor = null;
        String currentPackageUri = String.format(Locale.US, MetricaContentProvider.URI_TEMPLATE, context.getPackageName());
        String targetPackageUri = String.format(Locale.US, MetricaContentProvider.URI_TEMPLATE, fromPkg);
        try {
            // Reads this app's own provider, whose first row carries the id.
            cursor =
                    context.getContentResolver().query(Uri.parse(currentPackageUri), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                String deviceId = cursor.getString(cursor
                        .getColumnIndex("DEVICE_ID"));
                values.put("DEVICE_ID", deviceId);
                if (!StringUtils.isEmpty(deviceId)) {
                    // Acquires a client for the other package's authority, which is null when no
                    // such provider exists.
                    client = context
                            .getContentResolver()
                            .acquireContentProviderClient(
                                    Uri.parse("content://" + fromPkg + "." + MetricaContentProvider.providerName)
                            );
                    if (client != null) {
                        // The target URI uses the same authority plus the DEVICE_ID path, so the
                        // receiving matcher returns code 0.
                        client.update(Uri.parse(targetPackageUri), values, null, null);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs whether or not the copy succeeded, so the cursor and client are always
            // released.
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) client.release();
        }
    }
}
