package com.torbedor.shell.adapters;

/**
 * What the native engine asks of the application: device and version facts, locale and country,
 * the wait dialog, clipboard, settings and analytics. The engine creates the platform subclass
 * itself with its own peer, so this is not an Adapter of the AdaptersHolder.
 */
public abstract class AppAdapter {

    public AppAdapter() {
    }

    // device and version
    public abstract int getAndroidVersion();
    /**
     * Answers through the native setVersionInfo with the given hashCode.
     */
    public abstract void getVersionInfo(int hashCode);
    public abstract int getScreenType();
    public abstract String getDeviceId();
    public abstract String getDeviceModel();
    public abstract String getHardware();
    public abstract String getFingerprint();
    public abstract String getYandexKitVersion();
    public abstract boolean hasKeyboard();
    public abstract boolean hasTelephony();
    public abstract String getKey();
    public abstract boolean isMipmapEnabled();
    public abstract boolean canChangeInterfaceMode();
    public abstract boolean isAutoOrientationSupported();
    public abstract String getUUID();
    public abstract String getOperatorCode();
    public abstract boolean isYms();

    // locale and country
    public abstract boolean isYandexCountry(String countryId);
    public abstract boolean isWorldWide();
    public abstract boolean isWorldWideOffAvailable();
    public abstract void setWorldWide(boolean worldWide);
    public abstract String[] getLanguages();
    public abstract void setLanguage(String langId);
    public abstract void setSystemLanguage();
    public abstract boolean isSystemLanguage();
    public abstract String getGpsCountry();
    public abstract String getSimCountryId();
    public abstract String getLocaleCountryId();

    // lifecycle; onStart runs before the wait cursor is used
    public abstract void onStart();
    public abstract void onStop();

    // the shell's screens and the system
    public abstract void beginWaitCursor();
    public abstract void endWaitCursor();
    public abstract void copyTextToClipboard(String text);
    public abstract void finishCurrentActivity(boolean result, String uri, String extra, String extraVal);
    public abstract void importContacts();
    public abstract boolean isDefaultLauncher();
    public abstract boolean isPowerSavingEnabled();
    public abstract void disablePowerSaving();
    public abstract void showShellRatePage();
    public abstract boolean isNetworkEnabled();

    // analytics
    public abstract void sendError(String name, String message);
    public abstract void sendEvent(String name, String message);
    public abstract void logSearch(String query);
    public abstract void logSearchSimple(String query);
}
