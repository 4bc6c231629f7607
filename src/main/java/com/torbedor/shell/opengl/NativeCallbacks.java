/*
 * Owns the adapters the native engine uses and the Java entry points for the engine's
 * notifications. Start builds every adapter around a fresh AdaptersHolder, then calls create with
 * the context and this object, then start; Stop runs stop and destroy on the holder and drops it.
 * The getters hand the engine the adapters made by the latest Start, and the native methods are
 * how Java reports home loading, resume, dialogs, sound profile and account changes.
 */
package com.torbedor.shell.opengl;

import android.content.Context;

import com.torbedor.shell.adapters.Adapter;
import com.torbedor.shell.adapters.AdaptersHolder;
import com.torbedor.shell.adapters.CitiesAdapterAndroid;
import com.torbedor.shell.adapters.IContactUtils;
import com.torbedor.shell.adapters.contacts.NewContactsAdapter;
import com.torbedor.shell.adapters.telephony.OperatorAdapter;
import com.torbedor.shell.adapters.telephony.OperatorAdapterAndroid;
import com.torbedor.shell.adapters.search.SearchAdapter;
import com.torbedor.shell.adapters.search.SearchAdapterAndroid;
import com.torbedor.shell.adapters.WeatherAdapterAndroid;
import com.torbedor.shell.adapters.ImageAdapter;
import com.torbedor.shell.adapters.InputAdapter;
import com.torbedor.shell.adapters.InputAdapterAndroid;
import com.torbedor.shell.adapters.NetworkAdapter;
import com.torbedor.shell.adapters.NetworkAdapterAndroid;
import com.torbedor.shell.adapters.ShortcutAdapter;
import com.torbedor.shell.adapters.wallpaper.WallpaperAdapter;
import com.torbedor.shell.adapters.wallpaper.WallpaperAdapterAndroid;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

/**
 * The Java side of the bridge to the native engine. Start() creates the adapters that serve the
 * engine and drives their lifecycle through the AdaptersHolder; the notifications tell the engine
 * about the shell's state.
 */
public class NativeCallbacks {

    private static final Logger logger = Loggers.getLogger(NativeCallbacks.class);

    /** Account type of the Yandex accounts the engine signs in with. */
    public static final String YANDEX_TYPE_V2 = "com.yandex.auth.v2";

    /**
     * Passed to every adapter through adaptersHolder.create, and to destroy on Stop.
     */
    private final Context context;
    private AdaptersHolder adaptersHolder;
    private CitiesAdapterAndroid citiesAdapter;
    private OperatorAdapter operatorAdapter;
    private SearchAdapter searchAdapter;
    private WeatherAdapterAndroid weatherAdapter;
    private WallpaperAdapter wallpaperAdapter;
    private ImageAdapter imageAdapter;
    private ShortcutAdapter shortcutAdapter;
    private NetworkAdapter networkAdapter;
    private InputAdapter inputAdapter;
    private NewContactsAdapter contactsAdapter;

    public NativeCallbacks(Context appCtx) {
        this.context = appCtx;
    }

    public void Start() {
        logger.d("Start");
        // A new holder each time, so calling Start again builds a second full set of adapters and
        // replaces these fields.
        adaptersHolder = new AdaptersHolder();
        citiesAdapter = new CitiesAdapterAndroid(adaptersHolder);
        operatorAdapter = new OperatorAdapterAndroid(adaptersHolder);
        searchAdapter = new SearchAdapterAndroid(adaptersHolder);
        weatherAdapter = new WeatherAdapterAndroid(adaptersHolder);
        wallpaperAdapter = new WallpaperAdapterAndroid(adaptersHolder);
        imageAdapter = new ImageAdapter(adaptersHolder);
        shortcutAdapter = new ShortcutAdapter(adaptersHolder);
        networkAdapter = new NetworkAdapterAndroid(adaptersHolder);
        inputAdapter = new InputAdapterAndroid(adaptersHolder);
        contactsAdapter = new NewContactsAdapter(adaptersHolder);
        // Every adapter is constructed with the holder before create runs, so create and start
        // reach all of them; OperatorAdapterAndroid, for one, takes its context in onCreate and
        // its token in onStart.
        adaptersHolder.create(context, this);
        adaptersHolder.start();
    }

    public void Stop() {
        logger.d("Stop");
        // Null before Start or after a previous Stop, which makes a repeated Stop a no-op.
        if (adaptersHolder != null) {
            adaptersHolder.stop();
            // stop runs before destroy, the reverse of create then start in Start.
            adaptersHolder.destroy(context);
            adaptersHolder = null;
        }
    }

    /**
     * Before Start, this and the other getters return null.
     */
    public Adapter getCitiesAdapter() {
        return citiesAdapter;
    }

    public OperatorAdapter getOperatorAdapter() {
        return operatorAdapter;
    }

    public SearchAdapter getSearchAdapter() {
        return searchAdapter;
    }

    public Adapter getWeatherAdapter() {
        return weatherAdapter;
    }

    public WallpaperAdapter getWallpaperAdapter() {
        return wallpaperAdapter;
    }

    public ImageAdapter getImageAdapter() {
        return imageAdapter;
    }

    public ShortcutAdapter getShortcutAdapter() {
        return shortcutAdapter;
    }

    public NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }

    /**
     * The contacts adapter is exposed only through its IContactUtils interface.
     */
    public IContactUtils getContactsUtils() {
        return contactsAdapter;
    }

    public InputAdapter getInputAdapter() {
        return inputAdapter;
    }

    /**
     * Answered by the native engine through NativeCalls.
     */
    public static boolean isYandexPhone() {
        return NativeCalls.isYandexPhone();
    }

    public native void onHomeLoadStarted();

    public native void onHomeStarted();

    public native void onHomeResumed();

    public native void closeAllDialogs();

    public native void SoundProfileNotifyChange();

    /**
     * Passes an account name and its token into the engine.
     */
    public native void CallbackAuth(String accountName, String token);

    public static native void OnAuthChange();
}
