/*
 * Implements the Android side of AppAdapter for a host that holds a native peer handle, answering
 * device, locale, clipboard, network and power-saving queries from platform services and
 * forwarding errors, events and searches to analytics loggers. onStart must run before the other
 * stateful calls: it creates the main-thread Handler, posts creation of the progress dialog,
 * registers the import-finished receiver and reads the version, build and date that getVersionInfo
 * later passes to native code. The wait-cursor methods show and dismiss that dialog by posting to
 * the same handler. onStop unregisters the receiver and clears the peer handle.
 */
package com.torbedor.shell.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torbedor.shell.ImportFinishedReceiver;
import com.torbedor.shell.ShellContext;
import com.torbedor.util.CapptainLogger;
import com.torbedor.util.DeviceUtil;
import com.torbedor.util.LocaleChecker;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;
import com.yandex.metrica.Counter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.yandex.startup.StartupUUIDClient;

/**
 * Most queries read platform state on each call, and the locale methods delegate to the
 * LocaleChecker instance for the stored context. Only onStart, the wait-cursor pair and onStop
 * touch the fields below.
 */
public class AppAdapterAndroid extends AppAdapter {
    
    private static final String IMPORT_PACKAGE_NAME = "com.yandex.setup.wizard";
    private static final String IMPORT_CLASS_NAME = "com.yandex.setup.wizard.ContactTransferActivity";
    
    private static Logger logger = Loggers.getLogger("AppAdapterAndroid");

    private static final String YMS_FEATURE = "com.yandex.yms";
    //screen type
    private static final int SCREEN_TYPE_PHONE = 0;
    
    private static final int SCREEN_TYPE_TABLET7 = 1;
    private static final int SCREEN_TYPE_TABLET10 = 2;
    
    private static final String IMPORT_FINISHED_ACTION = "com.yandex.sync.IMPORT_FINISHED";
    
    public static final String CONTACTS_ACTIVITY = "com.norvolin.shell3d.Contacts";
    public static final String DIALER_ACTIVITY = "com.torbedor.shell.Dialer";
    public static final String DIALER_CALL_LOG_ACTIVITY = "com.torbedor.shell.DialerCallLog";
    public static final String KEY_ORIENTATION_PREFS = "app_adapter_orientation";
    
    private static final String SHELL_MARKET_URL = "https://market.android.com/details?id=";

    private static final String MARKET_PACKAGE_NAME = "com.android.vending";
    
    private static volatile boolean isYandexDialerCallLogEnabled = true;

    /**
     * Handle given by the constructor; onStop sets it to 0.
     */
    private int nativePeer;
    private Context context;
    private ProgressDialog dialog;
    /**
     * version, build and date keep these defaults until onStart reads the package info.
     */
    private String version = "unknown";
    private String build = "-1"; 
    private long date = 0;
    private Object lock = new Object();
    
    private Handler uiHandler;
    private BroadcastReceiver importReceiver;
    /**
     * Set on the calling thread by beginWaitCursor and read inside the posted runnable of
     * endWaitCursor, so a dismiss happens only after a show was requested.
     */
    boolean hasWaitCursor = false;
    
    private native void setVersionInfo(int peer, String version, String build, long date, String appName, String packageName); 
    
    public AppAdapterAndroid(int peer, Context context) {
        this.nativePeer = peer;
        this.context = context;
    }

    @Override
    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public void getVersionInfo(int hashCode) {
        // The caller's hashCode is passed as the peer argument instead of nativePeer. Called
        // before onStart, this sends the default version, build and date.
        setVersionInfo(hashCode, version, build, date, context.getResources().getString(R.string.app_name_shell), context.getPackageName());
    }
    
    @Override
    public int getScreenType() {
        return ShellContext.getInstance().getScreenType();
    }
    
    @Override
    public String getDeviceId() {
        return getDeviceId(context);
    }

    @Override
    public String getDeviceModel() {
        // Build.MODEL is returned for the three listed device codes and Build.DEVICE for all
        // others. For example, DEVICE "m0" yields the MODEL string, while any other code is
        // returned unchanged.
        return Build.DEVICE.equals("m0") ? Build.MODEL : Build.DEVICE.equals("t03g") ? Build.MODEL : Build.DEVICE.equals("golden") ? Build.MODEL : Build.DEVICE;
    }

    @Override
    public String getHardware() {
        return Build.HARDWARE;
    }
    
    @Override
    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    @Override
    public String getYandexKitVersion() {
        return ShellContext.getInstance().getYandexKitVersion();
    }

    @Override
    public boolean hasKeyboard() {
        // This device code is reported as having no keyboard, whatever its configuration says.
        if ("cdma_venus2".equals(Build.DEVICE))
            return false;
        // Only a QWERTY keyboard counts; 12-key and no-key configurations return false.
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    @Override
    public boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public boolean isYandexCountry(String countryId) {
        // This and the locale methods that follow delegate to the LocaleChecker instance for the
        // stored context and add no logic of their own.
        return LocaleChecker.getInstance(context).isYandexCountry(countryId);
    }

    @Override
    public boolean isWorldWide() {
        return LocaleChecker.getInstance(context).isWorldWide();
    }
    
    @Override
    public boolean isWorldWideOffAvailable() {
        return LocaleChecker.getInstance(context).isWorldWideOffAvailable();
    }
    
    @Override
    public void setWorldWide(boolean worldWide) {
        LocaleChecker.getInstance(context).setWorldWide(worldWide);
    }

    @Override
    public String[] getLanguages() {
        return LocaleChecker.getInstance(context).getLanguages();
    }
    
    @Override
    public void setLanguage(String langId) {
        LocaleChecker.getInstance(context).setLanguage(langId);
    }

    @Override
    public void setSystemLanguage() {
        LocaleChecker.getInstance(context).setSystemLanguage();
    }

    @Override
    public boolean isSystemLanguage() {
        return LocaleChecker.getInstance(context).isSystemLanguage();
    }

    @Override
    public String getGpsCountry() {
        return LocaleChecker.getInstance(context).getGpsCountry();
    }

    @Override
    public String getSimCountryId() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the SIM's ISO country code upper-cased, or null when no telephony service is
        // available.
        return tm != null ? tm.getSimCountryIso().toUpperCase() : null;
    }

    @Override
    public String getLocaleCountryId() {
        return LocaleChecker.getInstance(context).getLocaleCountry();
    }

    @Override
    public String getKey() {
        String s = "Unknown key";
        try {
            // The component only supplies the package name, which is that of the stored context,
            // so the lookup reads this app's own package.
            ComponentName comp = new ComponentName(context, getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), PackageManager.GET_SIGNATURES);
            // The first signing certificate is returned as a hex char string. A failed package
            // lookup leaves the "Unknown key" text.
            s = pinfo.signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }

    /**
     * @return true если API > 8
     */
    @Override
    public boolean isMipmapEnabled() {
        // True from API 9 upward: SDK 8 gives false and SDK 9 gives true.
        return android.os.Build.VERSION.SDK_INT > 8;
    }

    /**
     * Возвращает, возможность переключения режима интерфейса
     * 
     * @return true если API от 11 до 13
     */
    @Override
    public boolean canChangeInterfaceMode() {        
        // Both bounds are inclusive: SDK 11, 12 and 13 give true, while 10 and 14 give false.
        return Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13;
    }
    
    @Override
    public void beginWaitCursor() {
        // Nothing is shown unless the shell context asks for a visible wait cursor. The dialog is
        // used on the main thread only, and relies on onStart's earlier post having created it.
        final ShellContext.IShellContext shellContext = ShellContext.getInstance();
        if (shellContext.isWaitCursorVisible()) {
            hasWaitCursor = true;
            // uiHandler is set by onStart, so calling this earlier fails. Messages run in the
            // order they were posted, so this runnable runs after the dialog-creation runnable.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    logger.d("beginWaitCursor");

                    // The first-launch message differs, and both take the app name as their format
                    // argument.
                    int id = shellContext.isFirstLaunch() ? R.string.dialog_shell_loading_first: R.string.dialog_shell_loading;
                    dialog.setMessage(context.getString(id, context.getString(R.string.app_name_shell)));
                    dialog.setIndeterminate(true);
                    // Not cancelable, so only endWaitCursor removes the dialog.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void endWaitCursor() {
        // Posted like the show, so a begin followed by an end on the same thread dismisses only
        // after the show has run.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.d("endWaitCursor - " +hasWaitCursor);
                if (hasWaitCursor) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * @param text - текст
     */
    @Override
    public void copyTextToClipboard(String text) {
        logger.i("Copy \"%s\" to clipboard", text);
        // HONEYCOMB is API 11. Older versions only have the text ClipboardManager, so each branch
        // uses its own class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
            // The label is fixed, and only the text matters to readers of the clip.
            ClipData clip = ClipData.newPlainText("dummy", text);
            clipboard.setPrimaryClip(clip);
        } else {
            @SuppressWarnings("deprecation")
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }
    
    public boolean hasTextInClipboard() {
    	boolean hasTextInClipboard = false;
    	// On API 11 and later any primary clip counts; on older versions only text is checked.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
    		hasTextInClipboard = clipboard.hasPrimaryClip();
    	} else {
    		@SuppressWarnings("deprecation")
    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
    		hasTextInClipboard = clipboard.hasText();
    	}
    	return hasTextInClipboard;
    }

    /**
     * Возвращает текст из буфера обмена
     * 
     * @return текст находящийся в буфере обмена
     */
    public String pasteTextFromClipboard() {
    	// Stays empty when the clipboard holds nothing, so callers never get null.
    	String pasteData = "";
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);

    		ClipData clip = clipboard.getPrimaryClip();
    		// Only the first item is read, and coerceToText turns non-text items such as URIs or
    		// intents into text.
    		if (clip != null && clip.getItemCount() > 0)
    			pasteData = (clip.getItemAt(0).coerceToText(context)).toString();
 
    	} else {
    		@SuppressWarnings("deprecation")
    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
    		if (clipboard.hasText())
    			pasteData = clipboard.getText().toString();
    	}
    	return pasteData;
    }
    
    /**
     * Возвращает сохранённый Yandex UUID
     * 
     * @return UUID
     */
    @Override
    public String getUUID() {
        // Returns the UUID stored in preferences by the startup client, with null mapped to an
        // empty string.
        String uuid = StartupUUIDClient.readUuidFromPreferences(context);
        if (uuid == null)
            uuid = "";
        return uuid;
    }

    @Override
    public String getOperatorCode() {
    	TelephonyManager Mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// getSimOperator gives the SIM's MCC and MNC digits, and the result is empty when no
    	// telephony service exists.
    	return Mgr == null ? "" : Mgr.getSimOperator();
    }

    private String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }
    
    //------------------------AppAdapter Interface-------------------------
    @Override
    public void onStart() {
        logger.d("onStart");
        final Activity activity = ShellContext.getInstance().getActivity();
        // Looper.prepare binds a Looper to the calling thread and throws if that thread already
        // has one, so this runs once per thread.
        Looper.prepare();
        // The handler targets the main looper, so the dialog and all wait-cursor work run on the
        // UI thread regardless of which thread called onStart.
        uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // The dialog needs an Activity, so it is built from the shell context's current
                // activity rather than from the stored context.
                dialog = new ProgressDialog(activity);
            }
        });
        String pn = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        importReceiver = new ImportFinishedReceiver();
        // Paired with unregisterReceiver in onStop. A second onStart without an onStop replaces
        // the field and leaves the first receiver registered.
        context.registerReceiver(importReceiver, new IntentFilter(IMPORT_FINISHED_ACTION));
        try {
            PackageInfo pi = pm.getPackageInfo(pn, 0);        
            // versionCode becomes the build string, for example 123 becomes "123".
            build =  String.valueOf(pi.versionCode);
            version = pi.versionName;
            // The build date is the timestamp of the classes.dex entry in the installed APK, in
            // milliseconds since the epoch. If a lookup fails, version, build and date keep their
            // defaults of "unknown", "-1" and 0; an APK without classes.dex keeps date 0.
            ZipFile zf = new ZipFile(pi.applicationInfo.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            if (ze != null)
                date = ze.getTime();
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean isAutoOrientationSupported() {
    	String[] unsupportedDevices = context.getResources().getStringArray(R.array.unsupported_auto_orientation_list);
     	// The match is exact and case-sensitive against Build.MODEL. Any model not in the resource
     	// list is treated as supported.
     	for (String s : unsupportedDevices) {
    		if (Build.MODEL.equals(s)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    @Override
    public void finishCurrentActivity(boolean result, String uri, String extra, String extraVal) {
        ShellContext.getInstance().finishCurrentActivity(result, uri, extra, extraVal);
    }
    
    @Override
    public void importContacts() {
        Intent intent = new Intent();
        // An explicit component in another package is targeted, and FLAG_ACTIVITY_NEW_TASK lets
        // the start work from a non-Activity context.
        intent.setClassName(IMPORT_PACKAGE_NAME, IMPORT_CLASS_NAME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // If that package is not installed, the exception is printed and the call simply does
            // nothing.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean isDefaultLauncher() {
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.HOME");
        List<IntentFilter> filterList = new ArrayList<IntentFilter>();
        filterList.add(filter);
        String myPackageName = context.getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        
        PackageManager packageManager = context.getPackageManager();
        // Fills activities with the components the user has set as preferred for MAIN/HOME. The
        // result is true only when one of them belongs to this package, so an unset default counts
        // as not default.
        packageManager.getPreferredActivities(filterList, activities, null);
        
        for(ComponentName activity : activities) {
            if(myPackageName.equals(activity.getPackageName())) {
                logger.d("isDefaultLauncher - yes");
                return true;
            }
        }
        logger.d("isDefaultLauncher - no");
        return false;
    }
    
    @Override
    public boolean isPowerSavingEnabled() {
        logger.d("isPowerSavingEnabled");
        // Missing settings read as -1, so devices without these keys report false.
        int psm_cpu_clock = Settings.System.getInt(context.getContentResolver(), "psm_cpu_clock", -1);
        int power_saving = Settings.System.getInt(context.getContentResolver(), "psm_switch", -1);
        boolean state = false;
        // Both keys must equal 1. For example, psm_switch 1 with psm_cpu_clock 0 fails here and
        // falls through to the maximum_power_saving check.
        if (power_saving == 1 && psm_cpu_clock == 1) {
            state = true;
        }
        if (state) {
            logger.d("isPowerSavingEnabled result " + state);
        } else {
            // If maximum_power_saving is 1, the result is true even when the first pair is off.
            int maxim_power_saving = Settings.System.getInt(context.getContentResolver(), "maximum_power_saving", -1);
            if (maxim_power_saving == 1) {
                state = true;
            }
            if (state) {
                logger.d("isPowerSavingEnabled result " + state);
            } else {
                state = false;
                logger.d("isPowerSavingEnabled result " + state);
            }
        }
        return state;
    }
    
    @Override
    public void disablePowerSaving() {
        logger.d("disablePowerSaving");
        int default_value = 1;
        // A missing psm_switch defaults to 1 here, unlike the -1 used in isPowerSavingEnabled, so
        // the absent key is treated as on and both psm keys get written.
        int power_saving = Settings.System.getInt(context.getContentResolver(), "psm_switch", default_value);
        if (power_saving == 1) {
            // Both psm keys are cleared, then the broadcast announces the change. Writing
            // Settings.System needs permission to modify system settings.
            Settings.System.putInt(context.getContentResolver(), "psm_switch", 0);
            Settings.System.putInt(context.getContentResolver(), "psm_cpu_clock", 0);
            Intent localIntent = new Intent("android.settings.POWERSAVING_CHANGED");
            context.sendBroadcast(localIntent);
        } else {
            // The maximum_power_saving key is only checked when psm_switch was not 1, and is also
            // treated as on when absent.
            int maxim_power_saving = Settings.System.getInt(context.getContentResolver(), "maximum_power_saving", default_value);
            if (maxim_power_saving == 1) {
                Settings.System.putInt(context.getContentResolver(), "maximum_power_saving", 0);
                Intent localIntent = new Intent("android.settings.POWERSAVING_CHANGED");
                context.sendBroadcast(localIntent);
            }
        }
    }

    @Override
    public void showShellRatePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The page URL is the store prefix followed by this app's package name.
        intent.setData(Uri.parse(SHELL_MARKET_URL + context.getPackageName()));
        // Restricting to the store package means a device without it throws
        // ActivityNotFoundException, which is caught and printed.
        intent.setPackage(MARKET_PACKAGE_NAME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param name (max 100 chars)
     * @param message
     */
    @Override
    public void sendError(String name, String message) {
        String messageToSend = name;
        // name is sent, cut to its first 100 chars when longer. For example, a 150-char name
        // sends name characters 0 to 99.
        if (name.length() > 100) {
            logger.e("Error name is too long");
            messageToSend = name.substring(0, 100);
        }
        // The new Error carries message and supplies the stack trace of this call site.
        Counter.sharedInstance().reportError(messageToSend, new Error(message));
    }

    /**
     * @param name (max 100 chars)
     * @param message
     */
    @Override
    public void sendEvent(String name, String message) {
        String messageToSend = name;
        // Same rule as sendError: name is sent, cut to its first 100 chars when longer.
        if (name.length() > 100) {
            logger.e("Event name is too long");
            messageToSend = name.substring(0, 100);
        }
        Counter.sharedInstance().reportEvent(messageToSend);
    }

    /**
     * Logs search query with Capptain.
     * 
     * @param query
     *            Query to log
     */
    @Override
    public void logSearch(String query) {
        // The context is passed both to obtain the logger and to the log call itself.
        CapptainLogger.obtain(context).logSearch(context, query);
    }

    /**
     * Logs simple search query with Capptain.
     * 
     * @param query
     *            Query to log
     */
    @Override
    public void logSearchSimple(String query) {
        CapptainLogger.obtain(context).logSearchSimple(context, query);
    }

    /**
     * Проверяет подключено ли устройство к сети (WI-FI или SIM)
     */
    @Override
    public boolean isNetworkEnabled() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as enabled. No active network gives false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isYms() {
        PackageManager pm = context.getPackageManager();
        // True only when the package manager reports this system feature name.
        return pm.hasSystemFeature(YMS_FEATURE);
    }
    
    @Override
    public void onStop() {
        logger.d("onStop");
        // Must follow onStart: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(importReceiver);
        // Clears the stored handle. Posted dialog work and the dialog itself are left as they are.
        nativePeer = 0;
    }

}
