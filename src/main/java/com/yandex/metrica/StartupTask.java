/*
 * Builds and handles the startup request for one session. prepareRequest fills the shared
 * StartupConfig from stored preferences, falls back to an older preferences file and then to
 * system values for the ids, and adds device details. It sets a URL only when the stored obtain
 * time is not recent. handleResponse parses the reply into the same StartupConfig and, unless
 * parsing fails, writes the obtain time, ids and hosts back to preferences. It then broadcasts the
 * ids and passes the config to the tracker's result receiver.
 */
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
    /**
     * The same file that StartupKey.getPreferences opens, so NetworkController reads the obtain
     * time and hosts that this task writes.
     */
    private SharedPreferences preferences;
    private SessionTracker tracker;

    public StartupTask(Context context, StartupConfig params, SessionTracker tracker) {
        this.context = context;
        this.params = params;
        this.tracker = tracker;
        this.preferences = StartupPreferences.getPreferences(this.context, "_startupserviceinfopreferences");
        // A host saved by an earlier handleResponse wins over the current default. If none was
        // saved, the current startup URL is kept.
        this.params.setStartupUrl(this.preferences.getString(
                StartupKey.KEY_STARTUP_HOST_URL.getKey(this.tracker.getSessionName()),
                this.params.getStartupUrl()));
    }

    /**
     * Create startup request
     */
    @Override
    public boolean prepareRequest() {
        String uuid = preferences.getString(StartupKey.KEY_STARTUP_UUID.getKey(tracker.getSessionName()), "");
        // These reads mirror the crossed keys written in handleResponse, so each host returns to
        // the field it came from.
        String checkUpdatesUrl = preferences.getString(
                StartupKey.KEY_STARTUP_REPORT_URL.getKey(tracker.getSessionName()), null);
        String reportUrl = preferences.getString(
                StartupKey.KEY_STARTUP_CHECK_UPDATES_URL.getKey(tracker.getSessionName()), null);
        // The device id key has no session name, so every session reads and writes one shared
        // value.
        String deviceId = preferences.getString(StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), "");
        params.setUuid(uuid);
        params.setDeviceId(deviceId);
        params.setCheckUpdatesUrl(checkUpdatesUrl);
        params.setReportUrl(reportUrl);
        // Missing ids are looked up in the "_bidoptpreferences" file, one at a time, using the
        // same keys.
        if (StringUtils.isAnyEmpty(params.getDeviceId(), params.getUuid())) {
            SharedPreferences oldPrefs = StartupPreferences.getPreferences(context, "_bidoptpreferences");
            if (StringUtils.isEmpty(params.getUuid())) {
                params.setUuid(oldPrefs.getString(StartupKey.KEY_STARTUP_UUID.getKey(tracker.getSessionName()),
                        ""));
            }
            if (StringUtils.isEmpty(params.getDeviceId())) {
                params.setDeviceId(oldPrefs.getString(StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), ""));
            }
            // Broadcasts only when the fallback file has completed both ids.
            if (!StringUtils.isAnyEmpty(params.getDeviceId(), params.getUuid())) {
                sendSyncBroadcast(params);
            }
        }
        // If no stored device id exists anywhere, the system UUID is used instead.
        if (StringUtils.isEmpty(params.getDeviceId())) {
            params.setDeviceId(SystemHelper.getSystemUuid(context));
        }
        if (StringUtils.isEmpty(params.getAppVersionName())) {
            params.setAppVersionName(SystemHelper.getAppVersionName(context, tracker.getSessionName()));
        }
        if (StringUtils.isEmpty(params.getBuildId())) {
            params.setBuildId(SystemHelper.getBuildId(context, tracker.getSessionName()));
        }
        params.setAppPlatform("android");
        Startup.initDeviceInfo(context);
        // The tracker's API key is always used here, replacing any key set by applyConfiguration.
        params.setApiKey(tracker.getApiKey());
        // Only manufacturer, model and OS version are URL-encoded. All other query values are
        // appended as they are.
        params.setManufacturer(URLEncoder.encode(Startup.getManufacturer()));
        params.setModel(URLEncoder.encode(Build.MODEL));
        params.setOsVersion(URLEncoder.encode(Build.VERSION.RELEASE));
        params.setScreenWidth(Startup.getScreenWidth(context));
        params.setScreenHeight(Startup.getScreenHeight(context));
        params.swapScreenDimensions();
        params.setDpi(Startup.getDensityDpi(context));
        params.setDensity(Startup.getScaleFactor(context));
        params.setLocale(Startup.getLocale(context));
        params.setBuildNumber(Startup.getSdkVersion());
        params.setDeviceType(Startup.getDeviceType(context));

        long lastUpdate = preferences
                .getLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(tracker.getSessionName()), 0);
        // Returns false without setting a URL when the last obtain time still counts as recent.
        if (!this.params.isRecentlyUpdated(lastUpdate)) {
            StringBuilder uriFormBuilder = new StringBuilder(this.params.getStartupUrl());
            appendQuery(uriFormBuilder);
            setUrl(uriFormBuilder.toString());
            return true;
        }
        return false;
    }

    /**
     * Append startup request parameters to a string builder.
     */
    void appendQuery(StringBuilder uriFormBuilder) {
        if (uriFormBuilder.charAt(uriFormBuilder.length() - 1) != '/') uriFormBuilder.append('/');
        uriFormBuilder.append("analytics/startup?");
        // With no uuid yet, the query starts directly at deviceid.
        if (!StringUtils.isEmpty(params.getUuid())) {
            uriFormBuilder.append("uuid=").append(params.getUuid()).append("&");
        }

        uriFormBuilder.append("deviceid=").append(params.getDeviceId())
                .append("&app_platform=").append(params.getAppPlatform())
                .append("&protocol_version=").append(params.getSdkVersionCode())
                .append("&analytics_sdk_version=").append(params.getBuildNumber())
                .append("&analytics_sdk_version_name=").append(params.getSdkVersionName())
                .append("&model=").append(params.getModel())
                .append("&manufacturer=").append(params.getManufacturer())
                .append("&os_version=").append(params.getOsVersion())
                .append("&screen_width=").append(params.getScreenWidth())
                .append("&screen_height=").append(params.getScreenHeight())
                .append("&screen_dpi=").append(params.getDpi())
                .append("&scalefactor=").append(params.getDensity())
                .append("&locale=").append(params.getLocale())
                .append("&device_type=").append(params.getDeviceType());
        uriFormBuilder.append("&query_hosts=1");
    }

    /**
     * Parse startup result and save it to prefs
     */
    @Override
    public boolean handleResponse() {
        // Results other than BAD, not only full success, lead to the saves below.
        StartupParser.ParseResult result = StartupParser.parseStartup(this, params);
        if (ParseResult.BAD != result) {
            // Stored in whole seconds: 5000123 ms gives 5000, matching the seconds read by
            // NetworkController.
            preferences.edit()
                    .putLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(tracker.getSessionName()),
                            System.currentTimeMillis() / 1000).commit();
            // Each value is saved only when non-empty, so an empty parsed value keeps the
            // previously stored one. Every put commits on its own.
            if (!StringUtils.isEmpty(params.getUuid())) {
                preferences.edit()
                        .putString(StartupKey.KEY_STARTUP_UUID.getKey(tracker.getSessionName()),
                                params.getUuid()).commit();
            }
            if (!StringUtils.isEmpty(params.getDeviceId())) {
                preferences
                        .edit()
                        .putString(StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), params.getDeviceId())
                        .commit();
            }
            // Keys are crossed here, as in prepareRequest.
            if (!StringUtils.isEmpty(params.getCheckUpdatesUrl())) {
                preferences
                        .edit()
                        .putString(
                                StartupKey.KEY_STARTUP_REPORT_URL.getKey(tracker.getSessionName()),
                                params.getCheckUpdatesUrl()).commit();
            }
            if (!StringUtils.isEmpty(params.getReportUrl())) {
                preferences
                        .edit()
                        .putString(
                                StartupKey.KEY_STARTUP_CHECK_UPDATES_URL.getKey(tracker.getSessionName()),
                                params.getReportUrl()).commit();
                SystemHelper.setStartupRetry(context, tracker.getSessionName(), 60 * 1000);
            }
            // Saved so that the next StartupTask constructor starts from this host.
            preferences
                    .edit()
                    .putString(StartupKey.KEY_STARTUP_HOST_URL.getKey(tracker.getSessionName()),
                            this.params.getStartupUrl()).commit();
            if (ParseResult.BAD != result) {
                sendSyncBroadcast(params);
            }
            // Runs on every result except BAD, after all preferences have been committed.
            StartupResultReceiver.sendStartupData(tracker.getResultReceiver(), this.params);
        }
        // True for every parse result except BAD.
        return ParseResult.BAD != result;
    }

    /**
     * Sends nothing unless both the device id and the uuid are non-empty. The intent carries the
     * session name as SYNC_TO_PKG, with the two ids as SYNC_DATA and SYNC_DATA_2.
     */
    private void sendSyncBroadcast(StartupConfig params) {
        if (!StringUtils.isAnyEmpty(params.getDeviceId(), params.getUuid())) {
            Intent syncIntent = new Intent("com.yandex.metrica.intent.action.SYNC");
            syncIntent.putExtra("CAUSE", "CAUSE_DEVICE_ID");
            syncIntent.putExtra("SYNC_TO_PKG", tracker.getSessionName());
            syncIntent.putExtra("SYNC_DATA", params.getDeviceId());
            syncIntent.putExtra("SYNC_DATA_2", params.getUuid());
            context.sendBroadcast(syncIntent);
        }
    }

    public void resetObtainTime() {
        preferences.edit().putLong(StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(tracker.getSessionName()), 0).commit();
    }
}
