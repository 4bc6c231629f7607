/*
 * Collects device facts for a session record through Android system services. Each static getter
 * first checks its permission through PermissionChecker, then asks the system service. It copies
 * the values it needs into the small holder classes, so callers touch no platform type except
 * Location. Nothing is kept between calls.
 */
package com.yandex.metrica;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Device data stored with each session: location, network and cell. Each getter returns null when
 * the data is not available or its permission is not granted.
 */
final class DeviceInfo {

    enum DeviceType {
        PHONE, TABLET
    }

    static class StartupInfo {
        String uuid;
        String deviceId;
    }

    static class NetworkInfo {
        Integer connectionType;
        String networkType;
    }

    /**
     * -1 marks an unknown cell id or LAC.
     */
    static class CellInfo {
        Integer countryCode;
        Integer operatorId;
        Integer cellId;
        Integer lac;
    }

    private DeviceInfo() {
    }

    private static boolean hasPermission(Context context, String permission) {
        return PermissionChecker.hasPermission(context.getPackageManager(), context.getPackageName(), permission);
    }

    static Location getLocation(Context context) {
        // Either location permission suffices; null is returned only when both are missing.
        if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        try {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The network fix is tried first, and GPS only when the network provider has no
            // last-known fix; neither call requests a new fix.
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (null == location) {
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    static NetworkInfo getNetworkInfo(Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return null;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and the absence of an active network both yield null.
        final android.net.NetworkInfo active = null == manager ? null : manager.getActiveNetworkInfo();
        if (null == active) {
            return null;
        }
        final NetworkInfo info = new NetworkInfo();
        // The type is the platform's connectivity type constant, and the subtype name is a label
        // such as "LTE".
        info.connectionType = active.getType();
        info.networkType = active.getSubtypeName();
        return info;
    }

    /**
     * Country and operator come from the MCC and MNC of the network operator; cell id and LAC need
     * the location permission.
     */
    static CellInfo getCellInfo(Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == manager) {
            return null;
        }
        final CellInfo info = new CellInfo();
        final String operator = manager.getNetworkOperator();
        // The operator string is MCC then MNC, so "31026" yields country 310 and operator 26.
        // Three or fewer characters leave both null. A failing parse stops there, so non-digits in
        // the MNC leave the country set and the operator null.
        if (null != operator && operator.length() > 3) {
            try {
                info.countryCode = Integer.parseInt(operator.substring(0, 3));
                info.operatorId = Integer.parseInt(operator.substring(3));
            } catch (NumberFormatException ignored) {
            }
        }
        // Set before the permission check, so the holder reports -1 rather than null when the cell
        // location cannot be read.
        info.cellId = -1;
        info.lac = -1;
        if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                // Only GSM-style locations carry a cell id and LAC; any other kind leaves both at
                // -1.
                if (manager.getCellLocation() instanceof GsmCellLocation) {
                    final GsmCellLocation location = (GsmCellLocation) manager.getCellLocation();
                    info.cellId = location.getCid();
                    info.lac = location.getLac();
                }
            } catch (Exception ignored) {
            }
        }
        return info;
    }
}
