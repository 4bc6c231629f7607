/*
 * Acts as the process-wide shell context: an Application that sets up the metrics counter and
 * program-list activities at process start, reports a saved crash file from the main process, and
 * then serves as the IShellContext that native code and widgets call into. A ShellActivity calls
 * init once; it reads preferences, guards against repeated failed loads with a persisted counter,
 * checks the install location and loads the native library. Until init succeeds, every activity
 * lifecycle callback is ignored. After that, the first shell activity created starts native
 * callbacks, weather, the program list and vsync, and the last one destroyed stops them. Most
 * interface methods delegate to the currently resumed shell activity, its view or its Home widgets
 * model, so they need a live activity.
 */
package com.torbedor.shell;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.shell.activities.ShellActivity;
import com.torbedor.shell.adapters.IInputAdapterSupport;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.shell.util.StartupUtil;
import com.torbedor.shell.view.WidgetController2;
import com.torbedor.shell.widget.WidgetTransaction;
import com.torbedor.shell.widget.WidgetsModel;
import com.torbedor.util.CapptainLogger;
import com.torbedor.util.Conditions;
import com.torbedor.util.DateChangedObserver;
import com.torbedor.util.IOHelper;
import com.torbedor.util.LocaleChecker;
import com.torbedor.util.log.DebugLog;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.torbedor.weather.Weather;
import com.torbedor.weather.WeatherFactory;
import com.torbedor.weather.core.WeatherDataCache;
import com.norvolin.cities.service.CurrentLocationClient;
import com.norvolin.programlist.ProgramList;
import com.norvolin.programlist.ProgramsUtil;
import com.norvolin.shell3d.R;
import com.yandex.metrica.Counter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class ShellApplication extends Application implements ShellContext.IShellContext,
        Application.ActivityLifecycleCallbacks {

    // errors
    public final static int INIT_SUCCESS = 0;
    /**
     * Returned by init when the persisted failure counter had already reached 3 before this
     * attempt.
     */
    public final static int INIT_PREV_LOAD_FAILED = 1;
    /**
     * Returned by init when checkInstall rejects the package source location.
     */
    public final static int INIT_WRONG_INSTALL = 2;
    /**
     * Returned by init when loading the native library or running nativeOnCreate throws anything.
     */
    public final static int INIT_SO_FAILED = 3;

    private static final Logger logger = Loggers.getLogger( ShellApplication.class );
    /**
     * These strings are handed to ProgramsUtil.configureActivities after onCreate maps the integer
     * screen type resource to one of them.
     */
    public static final String SCREEN_TYPE_STRING_PHONE = "phone";
    public static final String SCREEN_TYPE_STRING_TABLET7 = "tablet7";
    public static final String SCREEN_TYPE_STRING_TABLET10 = "tablet10";

    /**
     * Set at the very start of init, before any check, so a second init in the same process
     * returns INIT_SUCCESS even if the first one returned an error code; also gates the native
     * memory callbacks.
     */
    private boolean isInitialized = false;
    private ShellPreferences preferences;
    /**
     * The shell activity most recently resumed; many delegating methods dereference it without a
     * null check.
     */
    private ShellActivity currentActivity;
    private boolean firstLaunch = false;
    /**
     * Stays true until init has loaded the native library, so every lifecycle callback ignores
     * activities until then.
     */
    private boolean skipProcessing = true;
    /**
     * Created when the first shell activity is created and stopped when none remain;
     * postFrameRequest does nothing while it is null.
     */
    private VSyncHandler vsyncHandler;
    private NativeCallbacks nc;

    @Override
    public void onCreate() {
        // The logging context is set before the first log call below.
        Loggers.setContext( this );
        logger.d( "onCreate" );

        super.onCreate();

        logger.d( "onCreate: model=" + Build.MODEL );
        // Registering here delivers callbacks for every activity in the process;
        // checkShellActivity filters out those that are not shell activities.
        registerActivityLifecycleCallbacks( this );

        // metrika
        Counter.initialize( getApplicationContext() );
        Counter.sharedInstance().setApiKey( getString( R.string.metrika_key ) );
        // The counter's report limit depends on logging: 1 when logging is enabled, 100 otherwise.
        if (Loggers.isLoggingEnabled()) {
            Counter.sharedInstance().setMaxReportsCount( 1 );
        } else {
            Counter.sharedInstance().setMaxReportsCount( 100 );
        }

        Counter.sharedInstance().setSessionTimeout( 10 );
        // 24 * 60 * 60 = 86400, the number of seconds in a day.
        Counter.sharedInstance().setDispatchPeriod( 24 * 60 * 60 );

        // The screen type comes from an integer resource, so it follows resource qualifiers; any
        // value outside the three known constants throws here and aborts process start.
        int screenType = getScreenType();
        String screenTypeString;
        switch (screenType) {
            case ShellContext.SCREEN_TYPE_PHONE:
                screenTypeString = SCREEN_TYPE_STRING_PHONE;
                break;
            case ShellContext.SCREEN_TYPE_TABLET7:
                screenTypeString = SCREEN_TYPE_STRING_TABLET7;
                break;
            case ShellContext.SCREEN_TYPE_TABLET10:
                screenTypeString = SCREEN_TYPE_STRING_TABLET10;
                break;
            default:
                throw new IllegalArgumentException( "invalid screen type value" );
        }

        ProgramsUtil.configureActivities( this, screenTypeString );

        // Crash reporting runs only in the process whose name equals the package name; other
        // processes of the app skip it.
        if (isMainProcess()) {
            reportCrash();
        }

        logger.d( "onCreate <<<" );
    }

    /**
     * Performs the one-time shell initialization for the first ShellActivity and returns one of
     * the INIT_ codes. Steps run in order: preferences and context instance, first-launch flag,
     * locale, failure counter, install check, native library. For example, three earlier starts
     * that never reached setLoadSuccess leave the counter at 3; this call stores 4, sees 3 >= 3,
     * resets it to 0 and returns INIT_PREV_LOAD_FAILED, so the next process start tries a full
     * load again.
     */
    public int init( ShellActivity activity ) {
        if (isInitialized) {
            return INIT_SUCCESS;
        }

        logger.d( "init" );
        isInitialized = true;
        currentActivity = activity;

        preferences = new ShellPreferences( this );
        ShellContext.setInstance( this );

        // The first-launch flag is captured once and cleared in preferences, so only this process
        // sees true.
        firstLaunch = preferences.getFirstLaunch();
        if (firstLaunch) {
            preferences.setFirstLaunch( false );
        }
        LocaleChecker.getInstance( this ).enforceResourceLanguage( this );
        // Remembered so onConfigurationChanged can detect a locale change after init.
        currentLocale = getResources().getConfiguration().locale;

        // The counter is incremented before the native library is loaded, so a crash during
        // loading leaves the increment stored; only setLoadSuccess resets it.
        int count = preferences.getLoadFailedCount();
        preferences.setLoadFailedCount( count + 1 );

        if (count >= 3) {
            logger.e( "Previous loading was unsuccessfull" );
            setLoadSuccess();

            return INIT_PREV_LOAD_FAILED;
        }

        if (!checkInstall()) {
            logger.e( "Incorrect install" );
            return INIT_WRONG_INSTALL;
        }

        try {
            // The library name comes from a string resource; any Throwable from loading or
            // nativeOnCreate maps to INIT_SO_FAILED, and skipProcessing then stays true.
            System.loadLibrary( getResources().getString( R.string.so_name ) );
            nativeOnCreate();
        }
        catch (UnsatisfiedLinkError e) {
            logger.e( "Cannot load .so file - " + e.getMessage() );
            return INIT_SO_FAILED;
        }
        catch (Throwable e) {
            logger.e( "Unspecified error during .so file initialization - " + e.getMessage() );
            return INIT_SO_FAILED;
        }
        // Only from here on do lifecycle callbacks process shell activities.
        skipProcessing = false;
        logger.d( "init <<<" );

        return INIT_SUCCESS;
    }

    /**
     * Reads only the first line of tombstone.txt in the app data directory, reports it as an error
     * with a fresh Exception and flushes the event buffer. The finally block deletes the file
     * whether or not reporting worked, so a given file is processed at most once.
     */
    public void reportCrash() {
        // search for saved crash report and send it via Yandex.Metrika
        logger.d( ">>>reportCrash " + Thread.currentThread().getName() );
        File dataDir = new File( getApplicationInfo().dataDir );
        File crashFile = new File( dataDir, "tombstone.txt" );
        logger.d( "reportCrash: checking file '" + crashFile + "'" );
        if (crashFile.exists()) {
            logger.d( "reportCrash: '" + crashFile + "' exists" );
            DebugLog.d( "YandexShellApplication", "crash log found: " + crashFile );
            BufferedReader reader = null;
            try {
                reader = new BufferedReader( new FileReader( crashFile ) );
                // An empty file yields null, so nothing is reported, but the file is still
                // deleted.
                String dataToSend = reader.readLine();
                logger.d( "reportCrash: dataToSend='" + dataToSend + "'" );

                if (dataToSend != null) {
                    Counter.sharedInstance().reportError( dataToSend, new Exception() );
                    Counter.sharedInstance().sendEventsBuffer();
                }
            }
            catch (Throwable t) {
                DebugLog.e( "YandexShellApplication", "failed to report crash:", t );
            }
            finally {
                // The reader is closed before the file is deleted.
                IOHelper.closeSilent( reader );

                boolean deleted = crashFile.delete();
                logger.d( "reportCrash: file delete result=" + deleted );
            }
        }
        else {
            logger.d( "reportCrash: '" + crashFile + "' does not exist" );
        }
    }

    /**
     * Finds the running-process entry with this process's pid and compares its name with the
     * package name. It returns false when the list is null or the pid is not found.
     */
    private boolean isMainProcess() {
        boolean result = false;
        ActivityManager am = ( ActivityManager ) getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            final int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == myPid) {
                    result = getPackageName().equals( process.processName );
                    logger.d( "<<<isMainProcess: result=" + result );
                    return result;
                }
            }
        }
        else {
            logger.i( "no running process were found" );
        }
        logger.d( "<<<isMainProcess: result=false" );
        return result;
    }

    @Override
    public void onLowMemory() {
        // Native calls are made only after init. The Throwable catch also covers the case where
        // init returned before the library was loaded.
        if (isInitialized) {
            try {
                logger.d( "ShellApplication.onLowMemory" );
                nativeOnLowMemory();
            }
            catch (Throwable e) {
                logger.e( e.getMessage() );
            }
        }
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory( int level ) {
        // Same guard as onLowMemory; the trim level is passed unchanged to native code.
        if (isInitialized) {
            try {
                logger.d( "ShellApplication.onTrimMemory - " + level );
                nativeOnTrimMemory( level );
            }
            catch (Throwable e) {
                logger.e( e.getMessage() );
            }
        }
        super.onTrimMemory( level );
    }

    @Override
    public void onTerminate() {
        logger.d( "onTerminate >>>" );
        Loggers.stop();
        // Each lazily created service is released only if it was actually created.
        if (currentLocationClient != null) {
            currentLocationClient.dispose();
        }
        if (weatherDataCache != null) {
            weatherDataCache.stop();
        }
        if (programList != null) {
            programList.stop();
        }

        unregisterActivityLifecycleCallbacks( this );

        currentActivity = null;
        ShellContext.setInstance( null );
        super.onTerminate();
        logger.d( "onTerminate <<<" );
    }

    /**
     * Null until init runs, so configuration changes before init never trigger a restart.
     */
    private Locale currentLocale;

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        LocaleChecker.getInstance( this ).enforceResourceLanguage( newConfig );
        // Only a locale that differs from the one seen at init restarts the shell.
        // restartValidShell resets the failure counter first, so the restart is not counted as a
        // failed load.
        if (currentLocale != null && !currentLocale.equals( newConfig.locale )) {
            ShellContext.getInstance().restartValidShell();
        }
    }

    /**
     * Volatile is required for the double-checked locking below; it keeps another thread from
     * seeing a partly constructed client.
     */
    private volatile CurrentLocationClient currentLocationClient;

    /**
     * Double-checked lazy creation. All four lazy getters lock the same monitor, this.
     */
    public CurrentLocationClient getCurrentLocationClient() {
        logger.d( "getCurrentLocationClient >>>" );
        if (currentLocationClient == null) {
            synchronized (this) {
                if (currentLocationClient == null) {
                    currentLocationClient = new CurrentLocationClient( this );
                }
            }
        }
        logger.d( "getCurrentLocationClient <<<" );
        return currentLocationClient;
    }

    private volatile WeatherDataCache weatherDataCache;

    public WeatherDataCache getWeatherDataCache() {
        logger.d( "getWeatherDataCache >>>" );
        if (weatherDataCache == null) {
            synchronized (this) {
                if (weatherDataCache == null) {
                    // The weather cache depends on the location client, which is created first if
                    // needed. The nested call takes the same monitor again, which Java's reentrant
                    // synchronized allows.
                    weatherDataCache = new com.torbedor.shell.weather.service.WeatherDataCache( this, getCurrentLocationClient() );
                }
            }
        }
        logger.d( "getWeatherDataCache <<<" );
        return weatherDataCache;
    }

    private volatile ProgramList programList;

    /**
     * The context is used only by the call that creates the list; later calls return the existing
     * list whatever context is passed.
     */
    public ProgramList getProgramList( Context context ) {
        if (programList == null) {
            synchronized (this) {
                if (programList == null) {
                    programList = new ProgramList( context );
                }
            }
        }
        return programList;
    }

    private volatile LocaleChecker localeChecker;

    public LocaleChecker getLocaleChecker() {

        if (localeChecker == null) {
            synchronized (this) {
                if (localeChecker == null) {
                    localeChecker = new LocaleChecker( this, R.style.LocaleChecker );
                }
            }
        }
        return localeChecker;
    }

    /**
     * Treats the parent of the cache directory as the app data directory and recursively deletes
     * every entry in it except "lib".
     */
    private void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File( cache.getParent() );
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals( "lib" )) {
                    deleteDir( new File( appDir, s ) );
                }
            }
        }
    }

    /**
     * Deletes an entire folder including all its subfolders 
     * and files
     * 
     * @param dir   The folder to delete
     * @return      Returns <code>true</code> if all deletions were successful. 
     *              If a deletion fails, the method stops trying to delete and 
     *              returns <code>false</code>. 
     */
    private static boolean deleteDir( File dir ) {
        // Depth-first: a directory's children are deleted before the directory itself, and plain
        // files skip the loop and go straight to delete.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir( new File( dir, children[i] ) );
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Wipes the app's own files, then asks the package manager to clear user data. Exceptions are
     * printed and ignored, and the shell restart runs in every case.
     */
    public void clearData() {
        try {
            clearApplicationData();
            getPackageManager().clearApplicationUserData( getPackageName(), null );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ShellContext.getInstance().restartShell();
    }

    /**
     * Resets the persisted failure counter. It is called when a shell activity stops, when the
     * loading dialog closes and on a valid restart. It needs preferences, which exist only after
     * init.
     */
    public void setLoadSuccess() {
        preferences.setLoadFailedCount( 0 );
    }

    /**
     * Rejects the install only when the source path starts with /sd-ext/ or /mnt/ and the SDK is
     * below Jelly Bean. For example, a path under /mnt/ on API 15 returns false, and the same path
     * on API 16 returns true.
     */
    private boolean checkInstall() {
        final String dataDir = getApplicationInfo().sourceDir;
        boolean installToSDCard = dataDir.startsWith( "/sd-ext/" ) || dataDir.startsWith( "/mnt/" );
        boolean is_4_1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (installToSDCard && !is_4_1) {
            logger.e( "SPB Shell 3D installed to storage card: " + dataDir );
            return false;
        }

        return true;
    }

    public NativeCallbacks getNativeCallbacks() {
        return nc;
    }

    public boolean skipProcessing() {
        return skipProcessing;
    }

    private boolean checkShellActivity( Activity activity ) {
        // An activity counts only after init has succeeded and only if it is a ShellActivity.
        return (!skipProcessing() && (activity instanceof ShellActivity));
    }

    /**
     * Live shell activities, maintained by the created and destroyed callbacks; an empty set means
     * the first shell activity is being created.
     */
    private final Set<ShellActivity> allActivities = new HashSet<ShellActivity>();

    @Override
    public void onActivityCreated( Activity activity, Bundle arg1 ) {
        logger.d( "ShellApplication.onActivityCreated - " + activity.getLocalClassName() );
        if (checkShellActivity( activity )) {
            if (allActivities.isEmpty()) {
                StartupUtil.callStartupProtocol( getApplicationContext(), null );
                DateChangedObserver.getInstance().start( getApplicationContext() );

                nc = new NativeCallbacks( getApplicationContext() );
                nc.Start();
                // Called for its side effect of creating the shared program list before native
                // code is told home loading has started.
                getProgramList( getApplicationContext() );
                nc.onHomeLoadStarted();
                // Weather creation and init run on their own thread, off the main thread.
                new Thread() {

                    @Override
                    public void run() {
                        Weather w = WeatherFactory.createWeather( getApplicationContext() );
                        w.init();
                    }
                }.start();

                vsyncHandler = VSyncHandler.createAndStart();
            }
            allActivities.add( ( ShellActivity ) activity );
        }
    }

    @Override
    public void onActivityStarted( Activity activity ) {
        logger.d( "ShellApplication.onActivityStarted - " + activity.getLocalClassName() );
        if (checkShellActivity( activity )) {
            // Native code hears onHomeStarted only when exactly one shell activity exists.
            if (allActivities.size() == 1) {
                nc.onHomeStarted();
            }
        }
    }

    @Override
    public void onActivityResumed( Activity activity ) {
        logger.d( "ShellApplication.onActivityResumed - " + activity.getLocalClassName() );
        if (checkShellActivity( activity )) {
            // The resumed activity becomes current, so every delegating method targets the
            // foreground shell activity.
            currentActivity = ( ShellActivity ) activity;
            for (ShellContext.PauseResumeListener listener : pauseResumeListeners) {
                listener.onResume();
            }
            nc.onHomeResumed();

            CapptainLogger.obtain( getApplicationContext() ).reportStartupIfNeeded( getApplicationContext() );
            DateChangedObserver.getInstance().resume( getApplicationContext() );
            // Native code is told the activity's native name last, after the listeners and the
            // date observer.
            nContextResume( currentActivity.getNativeName() );
        }
    }

    @Override
    public void onActivityPaused( Activity activity ) {
        logger.d( "ShellApplication.onActivityPaused - " + activity.getLocalClassName() );
        if (checkShellActivity( activity )) {
            // Pausing tells native code first, then the date observer, then the listeners, the
            // reverse of the resume order.
            nContextPause( ( ( ShellActivity ) activity ).getNativeName() );
            DateChangedObserver.getInstance().pause( getApplicationContext() );
            for (ShellContext.PauseResumeListener listener : pauseResumeListeners) {
                listener.onPause();
            }
            // Shell activities other than Home pass 0, 0 to switch off the pending transition
            // animation.
            if (!(activity instanceof Home)) {
                activity.overridePendingTransition( 0, 0 );
            }
        }
        logger.d( "ShellApplication.onActivityPaused - end" );
    }

    @Override
    public void onActivityStopped( Activity activity ) {
        logger.d( "ShellApplication.onActivityStopped - " + activity.getLocalClassName() );
        if (checkShellActivity( activity )) {
            // A shell activity reaching the stopped state counts as a successful load and resets
            // the failure counter.
            setLoadSuccess();
        }
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle arg1 ) {
        logger.d( "ShellApplication.onActivitySaveInstanceState - " + activity.getLocalClassName() );
    }

    @Override
    public void onActivityDestroyed( Activity activity ) {
        logger.d( "ShellApplication.onActivityDestroyed - " + activity.getLocalClassName() );
        if (checkShellActivity( activity )) {
            allActivities.remove( activity );
            if (activity == currentActivity) {
                // If the destroyed activity was current, an arbitrary remaining activity (HashSet
                // order) takes over, or null when none remain.
                currentActivity = !allActivities.isEmpty() ? allActivities.iterator().next() : null;
            }

            // With no current activity left, the process-wide services started in
            // onActivityCreated are stopped. nc is kept, and the next first creation replaces it.
            if (currentActivity == null) {
                DateChangedObserver.getInstance().stop( getApplicationContext() );
                if (nc != null) {
                    nc.Stop();
                }
                if (vsyncHandler != null) {
                    vsyncHandler.stop();
                    vsyncHandler = null;
                }
            }
        }
    }

    /**
     * Native query backing getScrollMode.
     */
    private static native boolean isModeScroll();

    private View getView() {
        return currentActivity.getView();
    }

    private WidgetController2 getWidgetController() {
        // Requires the current activity to be a Home; the widget methods below all depend on this
        // cast.
        return ( ( Home ) currentActivity ).getWidgetController();
    }

    private WidgetsModel getWidgetsModel() {
        return ( ( Home ) currentActivity ).getWidgetsModel();
    }

    @Override
    public int getScreenType() {
        // The screen type comes from resources, so it varies with device configuration qualifiers.
        return getResources().getInteger( R.integer.screen_type );
    }

    @Override
    public String getYandexKitVersion() {
        String version = "";
        // Reads the first line of /etc/version. A missing file leaves the empty string, and an
        // empty file makes readLine return null. Try-with-resources closes the reader.
        try ( BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( "/etc/version" ) ) ) ) {
            version = reader.readLine();
        }
        catch (FileNotFoundException e) {
            // no version file: keep the empty version
        }
        catch (IOException e) {
            logger.e( e.getMessage() );
        }
        return version;
    }

    @Override
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    @Override
    public void exitShell() {
        logger.d( "exitShell" );
        // The set is copied first so removals made by onActivityDestroyed cannot disturb the
        // iteration.
        List<ShellActivity> stopActivities = new LinkedList<ShellActivity>();
        stopActivities.addAll( allActivities );
        for (ShellActivity activity : stopActivities) {
            activity.finish();
        }
    }

    /**
     * Enforces the resource language again, launches RestartActivity from the current activity
     * with this pid and a wait message, then finishes every shell activity. It requires a current
     * activity.
     */
    @Override
    public void restartShell() {
        logger.d( "restartShell" );

        LocaleChecker.getInstance( this ).enforceResourceLanguage( this );

        // This line is needed in order to restart shell
        Intent restart = new Intent( this, RestartActivity.class );
        restart.putExtra( "pid", android.os.Process.myPid() );
        restart.putExtra( "message", getString( R.string.wait ) );
        currentActivity.startActivity( restart );
        exitShell();
    }

    @Override
    public void restartValidShell() {
        logger.d( "restartValidShell" );
        // The counter is reset first, so the restart that follows is not counted as a failed load.
        setLoadSuccess();
        restartShell();
    }

    @Override
    public IInputAdapterSupport getInputSupport() {
        logger.d( "getInputSupport" );
        // The current ShellActivity itself serves as the input adapter support.
        return currentActivity;
    }

    @Override
    public boolean startPickContact( boolean isFavorite ) {
        logger.d( "startPickContact" );
        return currentActivity.startPickContact( isFavorite );
    }

    @Override
    public void closeLoadingDialog() {
        logger.d( "closeLoadingDialog" );
        // Closing the loading dialog only marks the load as successful.
        setLoadSuccess();
    }

    @Override
    public void showAddDialog( int type ) {
        logger.d( "showAddDialog - " + type );
        currentActivity.showAddDialog( type );
    }

    @Override
    public void sendEventToLiveWallpaper( int x, int y ) {
        WallpaperManager wm = WallpaperManager.getInstance( this );
        IBinder windowToken = getWindowToken();
        // The drop command is sent only when the wallpaper manager exists and the current view has
        // a window token.
        if (wm != null && windowToken != null) {
            wm.sendWallpaperCommand( windowToken, WallpaperManager.COMMAND_DROP, x, y, 0, null );
        }
    }

    @Override
    public boolean backup( DataOutputStream os ) {
        logger.d( "backup" );

        try {
            WidgetsModel widgetsModel = getWidgetsModel();
            if (widgetsModel != null && widgetsModel.backup( os )) {
                // A trailing false flag follows the widget data; restore reads it back for version
                // codes 20024 and up. Any exception, including the Home cast failing, is printed
                // and yields false.
                os.writeBoolean( false );
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean restore( DataInputStream is, int versionCode ) {
        logger.d( "restore" );
        try {
            WidgetsModel widgetsModel = getWidgetsModel();
            if (widgetsModel != null && widgetsModel.restore( is, versionCode )) {
                // The trailing flag is read only for version codes 20024 and above, so the stream
                // layout must match what backup wrote for that version.
                if (versionCode >= 20024) {
                    // skip the flag written by backup
                    is.readBoolean();
                }
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean getScrollMode() {
        return isModeScroll();
    }

    @Override
    public int getSystemDpi() {
        DisplayMetrics dm = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics( dm );

        // The density is scaled to dpi and truncated by the cast. For example, density 2.0 gives
        // 320, and 1.5 gives 240.
        return ( int ) (dm.density * 160.0f);
    }

    @Override
    public boolean isWaitCursorVisible() {
        // The wait cursor is reported only while the current activity is a Home.
        return (currentActivity != null && currentActivity instanceof Home);
    }

    @Override
    public void postFrameRequest() {
        if (vsyncHandler != null) {
            vsyncHandler.requestFrame();
        }
    }

    @Override
    public void finishCurrentActivity( final boolean result, final String uri, final String extra, final String extraVal ) {
        // The check runs when the Runnable executes on the UI thread, not at call time. Only a
        // current Dialer or Search is finished; any other activity is left alone.
        runOnUiThread( new Runnable() {

            @Override
            public void run() {
                if (currentActivity != null && (currentActivity instanceof Dialer || currentActivity instanceof Search)) {
                    if (result) {
                        Intent intent = new Intent();
                        Uri u = Uri.parse( uri );
                        intent.setData( u );

                        // The extra is added only when its key is non-null and non-empty.
                        if (extra != null && !extra.isEmpty()) {
                            intent.putExtra( extra, extraVal );
                        }
                        // The result grants the receiver read permission on the returned URI.
                        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        currentActivity.setResult( Activity.RESULT_OK, intent );
                    }
                    else {
                        currentActivity.setResult( Activity.RESULT_CANCELED );
                    }
                    currentActivity.finish();
                }
            }
        } );
    }

    @Override
    public Activity getActivity() {
        return currentActivity;
    }

    @Override
    public void runOnUiThread( Runnable action ) {
        // Delegates to the current activity, which must be non-null.
        currentActivity.runOnUiThread( action );
    }

    @Override
    public void startActivity( Intent intent ) {
        currentActivity.startActivity( intent );
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode ) {
        currentActivity.startActivityForResult( intent, requestCode );
    }

    @Override
    public void startSearch( String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch ) {
        currentActivity.startSearch( initialQuery, selectInitialQuery, appSearchData, globalSearch );
    }

    @Override
    public void unhandledKey( int keycode, boolean up ) {
        // Analog of BACK navigation inside native code
        if (keycode == KeyEvent.KEYCODE_BACK && !up) {
            // Home ignores it; any other shell activity finishes with RESULT_OK and an empty
            // result intent.
            if (!(currentActivity instanceof Home)) {
                Intent resultIntent = new Intent();
                currentActivity.setResult( Activity.RESULT_OK, resultIntent );
                currentActivity.finish();
            }
        }
    }

    @Override
    public void performHapticFeedback( int feedbackConstant, int flags ) {
        getView().performHapticFeedback( feedbackConstant, flags );
    }

    @Override
    public IBinder getWindowToken() {
        View v = getView();
        // Returns null when there is no view, which sendEventToLiveWallpaper relies on.
        return v != null ? v.getWindowToken() : null;
    }

    @Override
    public void postInvalidate() {
        View v = getView();
        // Unlike invalidate, post and postDelayed, this tolerates a missing view.
        if (v != null) {
            v.postInvalidate();
        }
    }

    @Override
    public void invalidate() {
        getView().invalidate();
    }

    @Override
    public boolean post( Runnable action ) {
        return getView().post( action );
    }

    @Override
    public boolean postDelayed( Runnable action, long delayMillis ) {
        return getView().postDelayed( action, delayMillis );
    }

    @Override
    public void postApplyTransaction( WidgetTransaction tr ) {
        // Each widget method goes through the Home cast in getWidgetController or getWidgetsModel.
        getWidgetController().postApplyTransaction( tr );
    }

    @Override
    public void setWidgetToken( int widgetToken, int profileId ) {
        getWidgetsModel().setWidgetToken( widgetToken, profileId );
    }

    @Override
    public void restoreWidgets() {
        getWidgetsModel().restoreWidgets();
    }

    @Override
    public void restoreWidgetsInNative() {
        getWidgetsModel().restoreWidgetsInNative();
    }

    @Override
    public void restoreWidgetsInController() {
        getWidgetsModel().restoreWidgetsInController();
    }

    @Override
    public void widgetDelete( int id ) {
        getWidgetsModel().widgetDelete( id );
    }

    @Override
    public Uri getIconUri( int id ) {
        return getWidgetsModel().getIconUri( id );
    }

    @Override
    public String getWidgetName( int id ) {
        return getWidgetsModel().getWidgetName( id );
    }

    @Override
    public void addWidget( String packageName, String className, boolean bRestore ) {
        getWidgetsModel().addWidget( packageName, className, bRestore );
    }

    @Override
    public void loadAppWidgetList( int token ) {
        getWidgetsModel().loadAppWidgetList( token );
    }

    @Override
    public int launcherWidgetInit( String packageName, String className ) {
        return getWidgetsModel().launcherWidgetInit( packageName, className );
    }

    /**
     * Changed only on the UI thread through runOnUiThread, the same thread that iterates it in the
     * resume and pause callbacks. Adding a listener twice has no effect.
     */
    private final Set<ShellContext.PauseResumeListener> pauseResumeListeners = new HashSet<ShellContext.PauseResumeListener>();

    @Override
    public void setOnPauseResumeListener( final ShellContext.PauseResumeListener listener ) {
        // Null is rejected right away in the calling thread, before the add is posted.
        Conditions.checkNotNull( listener );
        runOnUiThread( new Runnable() {

            @Override
            public void run() {
                pauseResumeListeners.add( listener );
            }
        } );
    }

    @Override
    public void removeOnPauseResumeListener( final ShellContext.PauseResumeListener listener ) {
        Conditions.checkNotNull( listener );
        runOnUiThread( new Runnable() {

            @Override
            public void run() {
                pauseResumeListeners.remove( listener );
            }
        } );
    }

    /**
     * Native entry points from the library loaded in init; calling them before it loads throws
     * UnsatisfiedLinkError.
     */
    private static native boolean nativeOnCreate();

    private static native void nativeOnLowMemory();

    private static native void nativeOnTrimMemory( int level );

    private static native void nContextResume( String activityName );

    private static native void nContextPause( String activityName );
}
