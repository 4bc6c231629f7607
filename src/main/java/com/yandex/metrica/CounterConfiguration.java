/*
 * Holds one client's identity and settings so they can cross the process boundary. The client
 * fills it through initialize, initStartup and the setters; toBundle flattens it into a Bundle
 * under fixed string keys, and the package-private Bundle constructor reads the same keys back.
 * Both sides must use the same key names, because a key written under one name and read under
 * another silently yields the Bundle default. The custom version name and version code override
 * the values read from the package only inside their getters, so both the package values and the
 * overrides travel in the Bundle.
 */
package com.yandex.metrica;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * The client's settings and identity. Counter sends it with every event as a Bundle (toBundle),
 * and MetricaService rebuilds it from that Bundle.
 */
public class CounterConfiguration {

    /**
     * Set by initialize, or on the receiving side when the Bundle carried a package name.
     */
    private boolean initialized = false;
    private boolean startupInitialized = false;
    private String packageName;
    private String appVersionName;
    private String buildId;
    private String apiKey;
    private String uuid;
    private String customAppVersion;
    /**
     * -1 means no override, and getBuildId then returns the build id read from the package.
     */
    private int customAppVersionCode = -1;
    private String customHostUrl;
    /**
     * These defaults hold only for a configuration built with the no-argument constructor; the
     * Bundle constructor overwrites every one of them.
     */
    private int sessionTimeout = 10;
    private int maxReportsCount = 0;
    private int dispatchPeriod = 90;
    private boolean reportsEnabled = true;
    private boolean crashReportingEnabled = true;
    private boolean nativeCrashReportingEnabled = false;
    private boolean trackLocationEnabled = true;
    private boolean crashPending = false;
    /**
     * Both stay null until setLocation, which sets the pair together.
     */
    private Double manualLatitude;
    private Double manualLongitude;
    private ResultReceiver startupReceiver;

    public CounterConfiguration() {
    }

    /**
     * Reads every key that toBundle writes. A Bundle lacking a key gives 0, false or null rather
     * than the field defaults above: a missing "sessionTimeout" makes it 0, not 10. Only the
     * version code asks for -1 explicitly.
     */
    CounterConfiguration(Bundle bundle) {
        packageName = bundle.getString("packageName");
        appVersionName = bundle.getString("appVersionName");
        buildId = bundle.getString("buildId");
        apiKey = bundle.getString("apiKey");
        uuid = bundle.getString("uuid");
        customAppVersion = bundle.getString("customAppVersion");
        customAppVersionCode = bundle.getInt("customAppVersionCode", -1);
        customHostUrl = bundle.getString("customHostUrl");
        sessionTimeout = bundle.getInt("sessionTimeout");
        maxReportsCount = bundle.getInt("maxReportsCount");
        dispatchPeriod = bundle.getInt("dispatchPeriod");
        reportsEnabled = bundle.getBoolean("reportsEnabled");
        crashReportingEnabled = bundle.getBoolean("crashReportingEnabled");
        nativeCrashReportingEnabled = bundle.getBoolean("nativeCrashReportingEnabled");
        trackLocationEnabled = bundle.getBoolean("trackLocationEnabled");
        crashPending = bundle.getBoolean("crashPending");
        // Only the latitude key is tested, because toBundle writes both coordinates or neither.
        if (bundle.containsKey("manualLatitude")) {
            manualLatitude = bundle.getDouble("manualLatitude");
            manualLongitude = bundle.getDouble("manualLongitude");
        }
        startupReceiver = bundle.getParcelable("startupReceiver");
        // On this side, a configuration counts as initialized exactly when a package name arrived.
        initialized = null != packageName;
    }

    Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        bundle.putString("appVersionName", appVersionName);
        bundle.putString("buildId", buildId);
        bundle.putString("apiKey", apiKey);
        bundle.putString("uuid", uuid);
        bundle.putString("customAppVersion", customAppVersion);
        bundle.putInt("customAppVersionCode", customAppVersionCode);
        bundle.putString("customHostUrl", customHostUrl);
        bundle.putInt("sessionTimeout", sessionTimeout);
        bundle.putInt("maxReportsCount", maxReportsCount);
        bundle.putInt("dispatchPeriod", dispatchPeriod);
        bundle.putBoolean("reportsEnabled", reportsEnabled);
        bundle.putBoolean("crashReportingEnabled", crashReportingEnabled);
        bundle.putBoolean("nativeCrashReportingEnabled", nativeCrashReportingEnabled);
        bundle.putBoolean("trackLocationEnabled", trackLocationEnabled);
        bundle.putBoolean("crashPending", crashPending);
        // Skipping null coordinates keeps putDouble from unboxing a null.
        if (null != manualLatitude && null != manualLongitude) {
            bundle.putDouble("manualLatitude", manualLatitude);
            bundle.putDouble("manualLongitude", manualLongitude);
        }
        // The receiver is a Parcelable, so it rides inside the Bundle and reaches the service with
        // the rest of the settings.
        bundle.putParcelable("startupReceiver", startupReceiver);
        return bundle;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads the client's package name and version.
     */
    void initialize(Context context) {
        // The version name and build id below are looked up for this package's own name.
        packageName = context.getPackageName();
        appVersionName = SystemHelper.getAppVersionName(context, packageName);
        buildId = SystemHelper.getBuildId(context, packageName);
        initialized = true;
    }

    /**
     * Startup data is ready once the uuid a startup stored is known.
     */
    boolean isStartupInitialized() {
        return startupInitialized;
    }

    void initStartup(Context context) {
        // A uuid already set, by setUuid or by a Bundle, wins over the stored one; the stored one
        // is read only when the field is null or empty.
        if (StringUtils.isEmpty(uuid)) {
            uuid = StartupPreferences.getUuid(context);
        }
        // Stays false while neither source has a uuid, so a later call can pick one up once it is
        // stored.
        startupInitialized = !StringUtils.isEmpty(uuid);
    }

    String getPackageName() {
        return packageName;
    }

    String getApiKey() {
        return apiKey;
    }

    /**
     * Refuses a missing key.
     */
    void setApiKey(Context context, String apiKey) {
        // Whitespace-only keys are refused too: "  " trims to length 0 and throws. The context is
        // not used.
        if (null == apiKey || apiKey.trim().length() == 0) {
            throw new IllegalArgumentException("API Key should not be empty");
        }
        this.apiKey = apiKey;
    }

    String getAppVersionName() {
        // Any non-null custom version wins, even an empty string.
        return null != customAppVersion ? customAppVersion : appVersionName;
    }

    void setCustomAppVersion(String appVersion) {
        customAppVersion = appVersion;
    }

    String getBuildId() {
        // Version code 0 counts as an override and gives "0"; only negative values fall back, such
        // as the default -1.
        return customAppVersionCode >= 0 ? String.valueOf(customAppVersionCode) : buildId;
    }

    void setCustomAppVersionCode(int appVersionCode) {
        customAppVersionCode = appVersionCode;
    }

    String getUuid() {
        return uuid;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    String getCustomHostUrl() {
        return customHostUrl;
    }

    void setCustomHostUrl(String customHostUrl) {
        this.customHostUrl = customHostUrl;
    }

    /**
     * The custom host is the startup host.
     */
    String getStartupUrl() {
        return customHostUrl;
    }

    int getSessionTimeout() {
        return sessionTimeout;
    }

    void setSessionTimeout(int seconds) {
        sessionTimeout = seconds;
    }

    /**
     * The session counter steps at which stored reports are sent: every maxReportsCount-th event.
     */
    int getEventsInterval() {
        // 0 by default.
        return maxReportsCount;
    }

    void setMaxReportsCount(int maxReportsCount) {
        this.maxReportsCount = maxReportsCount;
    }

    int getDispatchPeriod() {
        return dispatchPeriod;
    }

    void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    /**
     * In half-seconds: the keep-alive is sent every 5 s.
     */
    int getKeepAlivePeriod() {
        return 10;
    }

    boolean isReportsEnabled() {
        return reportsEnabled;
    }

    void setReportsEnabled(boolean enabled) {
        reportsEnabled = enabled;
    }

    boolean isCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    void setReportCrashesEnabled(boolean enabled) {
        crashReportingEnabled = enabled;
    }

    boolean isNativeCrashReportingEnabled() {
        return nativeCrashReportingEnabled;
    }

    void setNativeCrashesEnabled(boolean enabled) {
        nativeCrashReportingEnabled = enabled;
    }

    void setCrashPending(boolean pending) {
        crashPending = pending;
    }

    boolean isDeviceLocationEnabled() {
        return trackLocationEnabled;
    }

    void setTrackLocationEnabled(boolean enabled) {
        trackLocationEnabled = enabled;
    }

    Double getManualLatitude() {
        return manualLatitude;
    }

    Double getManualLongitude() {
        return manualLongitude;
    }

    /**
     * Replaces both coordinates at once, so the pair stays consistent for toBundle.
     */
    void setLocation(double latitude, double longitude) {
        manualLatitude = latitude;
        manualLongitude = longitude;
    }

    ResultReceiver getResultReceiver() {
        return startupReceiver;
    }

    void setStartupReceiver(ResultReceiver receiver) {
        startupReceiver = receiver;
    }
}
