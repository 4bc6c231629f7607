/*
 * Sends a GET to the check_updates path of the base URL, and only while Wi-Fi is connected. It
 * reuses the send logic of NetworkRequest: shouldSkip adds the Wi-Fi test to the base checks for
 * an empty URL or a missing uuid. After the send, the run override may schedule a follow-up alarm
 * for the session name.
 */
package com.yandex.metrica;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckUpdatesRequest extends NetworkRequest {

    private final Context context;
    private final String deviceId;
    private final String sessionName;

    public CheckUpdatesRequest(Context context, String deviceId, String sessionName) {
        this.context = context;
        this.deviceId = deviceId;
        this.sessionName = sessionName;
    }

    @Override
    public void run() {
        super.run();

        // Runs after the request whether or not it was sent. It schedules an hourly (60 * 60 *
        // 1000 ms) alarm only when deviceId equals the current device id.
        if (deviceId.equals(DeviceIdHelper.getDeviceId(context, null))) {
            SystemHelper.scheduleAlarm(context, sessionName, 60 * 60 * 1000);
        }
    }

    @Override
    boolean shouldSkip() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when the device has no Wi-Fi interface, and that counts as
        // not connected, so the request is skipped.
        final boolean result = null != networkInfo && networkInfo.isConnected();
        return !result || super.shouldSkip();
    }

    @Override
    boolean isUuidMissing() {
        // Only the uuid query parameter is checked here; if it is absent or empty, the base
        // shouldSkip skips the whole request.
        return StringUtils.isEmpty(params.get("uuid"));
    }

    @Override
    String getUrl() {
        return baseUrl + "check_updates?";
    }
}
