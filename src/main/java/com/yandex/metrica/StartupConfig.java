/*
 * Mutable holder of identity, device and endpoint values, with getters and setters plus fixed
 * protocol and SDK version strings. hasStartupData and isRecentlyUpdated use the uuid, device id,
 * report url and a given update time to decide whether the held values are complete and less than
 * a day old. No method is synchronized, so callers that share an instance across threads handle
 * that themselves.
 */
package com.yandex.metrica;

import java.util.Locale;

/**
 * Device and app identity values. String getters return "" instead of null, except getReportUrl and
 * getCheckUpdatesUrl, which may return null.
 */
class StartupConfig {
    private String uuid;
    private String deviceId;
    private String appPlatform;
    private String apiKey;
    private String manufacturer;
    private String model;
    private String osVersion;
    /**
     * 0 until set; swapScreenDimensions puts the larger value in screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    private int dpi;
    private float density;
    private String locale;
    /**
     * The default is used until setBuildNumber is called.
     */
    private String buildNumber = String.valueOf(123);
    private String appVersionName = null;
    private String buildId = null;
    private String startupUrl = "https://startup.mobile.yandex.net/";
    private int retryCount = 0;
    private String deviceType = DeviceInfo.DeviceType.PHONE.name().toLowerCase(Locale.US);
    /**
     * Like the other null-to-empty getters, this lets callers concatenate or compare without null
     * checks; the setter stores null as given.
     */
    public String getUuid() {
        return null == this.uuid ? "" : this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The SDK version code and version name are fixed constants; the build number is set from
     * Startup.getSdkVersion().
     */
    public String getSdkVersionCode() {
        return String.valueOf(2);
    }

    public String getSdkVersionName() {
        return "1.23";
    }

    public String getBuildNumber() {
        return this.buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getDeviceId() {
        return null == this.deviceId ? "" : this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppPlatform() {
        return null == this.appPlatform ? "" : this.appPlatform;
    }

    public void setAppPlatform(String appPlatform) {
        this.appPlatform = appPlatform;
    }

    public String getApiKey() {
        return null == this.apiKey ? "" : this.apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getManufacturer() {
        return null == this.manufacturer ? "" : this.manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return null == this.model ? "" : this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return null == this.osVersion ? "" : this.osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public void setScreenHeight(int height) {
        this.screenHeight = height;
    }

    public int getDpi() {
        return this.dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public float getDensity() {
        return this.density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public String getLocale() {
        return null == this.locale ? "" : this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppVersionName() {
        return null == this.appVersionName ? "" : this.appVersionName;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public String getBuildId() {
        return null == this.buildId ? "" : this.buildId;
    }


    private String reportUrl = null;
    private String checkUpdatesUrl = null;

    /**
     * A fixed value with no setter.
     */
    public String getProtocolVersion() {
        return "1";
    }

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setCheckUpdatesUrl(String url) {
        this.checkUpdatesUrl = url;
    }

    public String getReportUrl() {
        return this.reportUrl;
    }

    public String getCheckUpdatesUrl() {
        return this.checkUpdatesUrl;
    }

    String getStartupUrl() {
        return this.startupUrl;
    }

    void setStartupUrl(String url) {
        this.startupUrl = url;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Same lowercasing as the field default.
     */
    void setDeviceType(DeviceInfo.DeviceType deviceType) {
        this.deviceType = deviceType.name().toLowerCase(Locale.US);
    }

    String getDeviceType() {
        return this.deviceType;
    }

    /**
     * Makes width the larger value: 720 by 1280 becomes 1280 by 720, while equal values or values
     * already in that order stay as they are.
     */
    void swapScreenDimensions() {
        if (this.screenWidth < this.screenHeight) {
            int swap = this.screenWidth;
            this.screenWidth = this.screenHeight;
            this.screenHeight = swap;
        }
    }


    /**
     * True only when StringUtils.isAnyEmpty finds none of uuid, device id and report url empty.
     */
    public boolean hasStartupData() {
        return !StringUtils.isAnyEmpty(getUuid(), getDeviceId(), getReportUrl());
    }

    /**
     * lastUpdateTime is in seconds, the same unit as now. The result is true only with complete
     * startup data and an age from 0 to 86400 seconds inclusive. With now at 100000 and a last
     * update at 20000, the age is 80000, so the result is true. A time in the future gives a
     * negative age, so the result is false.
     */
    public boolean isRecentlyUpdated(long lastUpdateTime) {
        if (hasStartupData()) {
            long now = System.currentTimeMillis() / 1000L;
            long timeSinceUpdate = now - lastUpdateTime;
            return (86400L >= timeSinceUpdate) && (0L <= timeSinceUpdate);
        }
        return false;
    }
}
