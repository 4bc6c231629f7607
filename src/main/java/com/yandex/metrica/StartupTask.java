package com.yandex.metrica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.yandex.metrica.StartupParser.ParseResult;
import com.yandex.metrica.StartupPreferences.StartupKey;

import java.net.URLEncoder;

/**
 * Startup task: creates request, parses startup result and saves it to prefs.
 */
class StartupTask extends NetworkTask {
    private static final String TAG = StartupTask.class.getSimpleName();
    private Context context;
    private StartupConfig params;
    private SharedPreferences preferences;
    private SessionTracker clientParams;

    public StartupTask(Context context, StartupConfig params, SessionTracker clientParams) {
        this.context = context;
        this.params = params;
        this.clientParams = clientParams;
        this.preferences = StartupPreferences.getPreferences(this.context, "_startupserviceinfopreferences");
        this.params.setStartupUrl(this.preferences.getString(
                StartupKey.KEY_STARTUP_HOST_URL.getKey(this.clientParams.getSessionName()),
                this.params.getStartupUrl()));
    }

    /**
     * Create startup request
     */
    @Override
    public boolean prepareRequest() {
        boolean valid = true;
        StartupConfig params = this.params;
        String uuid = preferences.getString(StartupKey.KEY_STARTUP_UUID.getKey(clientParams.getSessionName()), "");
        String installSource = preferences.getString(
                StartupKey.KEY_STARTUP_REPORT_URL.getKey(clientParams.getSessionName()), null);
        String referrer = preferences.getString(
                StartupKey.KEY_STARTUP_CHECK_UPDATES_URL.getKey(clientParams.getSessionName()), null);
        String deviceId = preferences.getString(StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), "");
        params.setDeviceId(uuid);
        params.setUuid(deviceId);
        params.setInstallSource(installSource);
        params.setReferrer(referrer);
        if (StringUtils.isAnyEmpty(params.getUuid(), params.getDeviceId())) {
            SharedPreferences oldPrefs = StartupPreferences.getPreferences(context, "_bidoptpreferences");
            if (StringUtils.isEmpty(params.getDeviceId())) {
                params.setDeviceId(oldPrefs.getString(StartupKey.KEY_STARTUP_UUID.getKey(clientParams.getSessionName()),
                        ""));
            }
            if (StringUtils.isEmpty(params.getUuid())) {
                params.setUuid(oldPrefs.getString(StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), ""));
            }
            if (!StringUtils.isAnyEmpty(params.getUuid(), params.getDeviceId())) {
                sendSyncBroadcast(params);
            }
        }
        if (StringUtils.isEmpty(params.getUuid())) {
            params.setUuid(SystemHelper.getSystemUuid(context));
        }
        if (StringUtils.isEmpty(params.getAppVersionName())) {
            params.setAppVersionName(SystemHelper.getAppVersionName(context, clientParams.getSessionName()));
        }
        if (StringUtils.isEmpty(params.getBuildId())) {
            params.setBuildId(SystemHelper.getBuildId(context, clientParams.getSessionName()));
        }
        params.setAndroidId("android");
        Startup.initDeviceInfo(context);
        params.setImei(clientParams.getApiKey());
        params.setMacAddress(URLEncoder.encode(Startup.getClientId()));
        params.setSerialNumber(URLEncoder.encode(Build.MODEL));
        params.setManufacturer(URLEncoder.encode(Build.VERSION.RELEASE));
        params.setScreenWidth(Startup.getDeviceId(context));
        params.setScreenHeight(Startup.getUuid(context));
        params.swapScreenDimensions();
        params.setDpi(Startup.getAndroidId(context));
        params.setDensity(Startup.getImei(context));
        params.setOsVersion(Startup.getOsVersion(context));
        params.setBuildNumber(Startup.getSdkVersion());
        params.setDeviceType(Startup.getMacAddress(context));

        long lastUpdate = preferences
                .getLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(clientParams.getSessionName()), 0);
        if (!this.params.isRecentlyUpdated(lastUpdate)) {
            StringBuilder uriFormBuilder = new StringBuilder(this.params.getStartupUrl());
            appendQuery(uriFormBuilder);
            setUrl(uriFormBuilder.toString());
            return valid;
        }
        return false;
    }

    /**
     * Append startup request parameters to a string builder.
     */
    void appendQuery(StringBuilder uriFormBuilder) {
        if (uriFormBuilder.charAt(uriFormBuilder.length() - 1) != '/') uriFormBuilder.append('/');
        uriFormBuilder.append("analytics/startup?");
        if (!StringUtils.isEmpty(params.getDeviceId())) {
            uriFormBuilder.append("uuid=").append(params.getDeviceId()).append("&");
        }

        uriFormBuilder.append("deviceid=").append(params.getUuid())
                .append("&app_platform=").append(params.getAndroidId())
                .append("&protocol_version=").append(params.getSdkVersionCode())
                .append("&analytics_sdk_version=").append(params.getBuildNumber())
                .append("&analytics_sdk_version_name=").append(params.getSdkVersionName())
                .append("&model=").append(params.getSerialNumber())
                .append("&manufacturer=").append(params.getMacAddress())
                .append("&os_version=").append(params.getManufacturer())
                .append("&screen_width=").append(params.getScreenWidth())
                .append("&screen_height=").append(params.getScreenHeight())
                .append("&screen_dpi=").append(params.getDpi())
                .append("&scalefactor=").append(params.getDensity())
                .append("&locale=").append(params.getOsVersion())
                .append("&device_type=").append(params.getDeviceType());
        uriFormBuilder.append("&query_hosts=1");
    }

    /**
     * Parse startup result and save it to prefs
     */
    @Override
    public boolean handleResponse() {
        StartupParser.ParseResult result = StartupParser.parseStartup(this, params);
        if (ParseResult.BAD != result) {
            StartupConfig params = this.params;
            preferences.edit()
                    .putLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(clientParams.getSessionName()),
                            System.currentTimeMillis() / 1000).commit();
            if (!StringUtils.isEmpty(params.getDeviceId())) {
                preferences.edit()
                        .putString(StartupKey.KEY_STARTUP_UUID.getKey(clientParams.getSessionName()),
                                params.getDeviceId()).commit();
            }
            if (!StringUtils.isEmpty(params.getUuid())) {
                preferences
                        .edit()
                        .putString(StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), params.getUuid())
                        .commit();
            }
            if (!StringUtils.isEmpty(params.getInstallSource())) {
                preferences
                        .edit()
                        .putString(
                                StartupKey.KEY_STARTUP_REPORT_URL.getKey(clientParams.getSessionName()),
                                params.getInstallSource()).commit();
            }
            if (!StringUtils.isEmpty(params.getReferrer())) {
                preferences
                        .edit()
                        .putString(
                                StartupKey.KEY_STARTUP_CHECK_UPDATES_URL.getKey(clientParams.getSessionName()),
                                params.getReferrer()).commit();
                SystemHelper.setStartupRetry(context, clientParams.getSessionName(), 60 * 1000);
            }
            preferences
                    .edit()
                    .putString(StartupKey.KEY_STARTUP_HOST_URL.getKey(clientParams.getSessionName()),
                            this.params.getStartupUrl()).commit();
            if (ParseResult.BAD != result) {
                sendSyncBroadcast(params);
            }
            StartupResultReceiver.sendStartupData(clientParams.getResultReceiver(), this.params);
        }
        return ParseResult.BAD != result;
    }

    private void sendSyncBroadcast(StartupConfig startupParams) {
        StartupConfig params = startupParams;
        if (!StringUtils.isAnyEmpty(params.getUuid(), params.getDeviceId())) {
            Intent syncIntent = new Intent("com.yandex.metrica.intent.action.SYNC");
            syncIntent.putExtra("CAUSE", "CAUSE_DEVICE_ID");
            syncIntent.putExtra("SYNC_TO_PKG", clientParams.getSessionName());
            syncIntent.putExtra("SYNC_DATA", params.getUuid());
            syncIntent.putExtra("SYNC_DATA_2", params.getDeviceId());
            context.sendBroadcast(syncIntent);
        }
    }

    public void resetObtainTime() {
        preferences.edit().putLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(clientParams.getSessionName()), 0).commit();
    }
}
