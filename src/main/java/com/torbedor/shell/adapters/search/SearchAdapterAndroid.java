/*
 * Runs search on Android by delegating every query to one static Searcher that matches the chosen
 * engine code, and saves that code in the default SharedPreferences under "SEARCH_ENGINE".
 * onCreate must run first, since it sets the context and the first searcher and picks the saved or
 * default engine. onCreate also registers a package receiver that onDestroy later removes. When
 * the voice search package is added, removed or changed, the receiver sends the current searcher's
 * voice search flag to the native side.
 */
package com.torbedor.shell.adapters.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torbedor.shell.adapters.AdaptersHolder;
import com.torbedor.shell.opengl.NativeCallbacks;
import com.torbedor.util.LocaleChecker;
import com.torbedor.util.ResourceFactory;
import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.shell3d.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchAdapterAndroid extends SearchAdapter {
    
    private static final String SEARCH_ENGINE = "SEARCH_ENGINE";
    
    private static final Logger logger = Loggers.getLogger(SearchAdapterAndroid.class);
    
    /**
     * Used in startTextSearch only as the set of accepted source codes; the labels are not read
     * here.
     */
    private static final Map<Integer, String> SOURCE_MAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(SOURCE_SEARCH_BTN, "sbutton");
        put(SOURCE_WIDGET, "widget");
    }});
    
    /**
     * Static so the static package receiver can reach it; each engine switch replaces it for all
     * users.
     */
    private static Searcher searcher;
    private Context context;
    private Set<String> yandexCountries;
    private Set<String> yandexLangs;

    private static final String VOICE_SEARCH_PACKAGE = "com.google.android.voicesearch";
    
    @Override
    public int getSearchEngine() {
        return searcher.getSearchEngineCode();
    }
    
    private static BroadcastReceiver packageInstall = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String pName = intent.getData().getSchemeSpecificPart();
            LocaleChecker localeChecker = LocaleChecker.getInstance(context);
            if (!localeChecker.isYandexCountry());
            // Only changes to the voice search package trigger a re-report; other package events
            // are ignored.
            if (VOICE_SEARCH_PACKAGE.equals(pName)) {
                onVoiceSearchChanged(context);
            }
        }
    };
    
    private static void onVoiceSearchChanged(Context context) {
        boolean bEnabled = searcher.isVoiceSearchEnabled();
        setVoiceSearchEnabled(bEnabled);
    }
    
    public SearchAdapterAndroid(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }

    /**
     * An unknown code logs an error and returns before saving, so the previous searcher and stored
     * value stay as they were; code 5, for example, changes nothing.
     */
    private void setSearchEngineNoNotify(int searchEngine) {
        switch( searchEngine ) {
        case SEARCH_ENGINE_YANDEX:
            searcher = new SearcherYandex(context);
            break;
        case SEARCH_ENGINE_GOOGLE:
            searcher = new SearcherGoogle(context);
            break;
        case SEARCH_ENGINE_BING:
            searcher = new SearcherBing(context);
            break;
        default:
            logger.e("unsupported search engine code : " + searchEngine);
            return;
        }
        saveSearchEngine(searcher.getSearchEngineCode());
    }
    
    @Override
    public void setSearchEngine(int searchEngine) {
        logger.d("setSearchEngine: " + searchEngine);
        setSearchEngineNoNotify(searchEngine);
        // Reports the code of the searcher actually in place, so an unsupported id makes native
        // hear the previous engine again.
        onSearchEngineChanged(searcher.getSearchEngineCode());
    }
    
    @Override
    public String getSearchUrl() {
        return searcher.getSearchUrl();
    }

    @Override
    public boolean isVoiceSearchEnabled() {
        return searcher.isVoiceSearchEnabled();
    }

    @Override
    public void startTextSearch(int source) {
        // Calls with a source outside SOURCE_MAP are logged and dropped without reaching the
        // searcher.
        if( !SOURCE_MAP.containsKey(source) ) {
            logger.e("Starting search from unknown source " + source );
        } else {
            searcher.startTextSearch(source);
        }
    }

    @Override
    public void startVoiceSearch() {
        searcher.startVoiceSearch();
    }

    @Override
    public boolean isYandexCountry() {
        LocaleChecker localeChecker = LocaleChecker.getInstance(context);
        return( localeChecker.isYandexCountry() );
    }

    @Override
    protected void onCreate(Context context, NativeCallbacks callbacks) {
        this.context = context;
        // Assigned first so searcher is never null, even if the saved id is unsupported and
        // setSearchEngineNoNotify leaves it unchanged.
        searcher = new SearcherYandex(context);
        LocaleChecker localeChecker = LocaleChecker.getInstance(context);
        boolean isNotYandexCountry = !localeChecker.isYandexCountry();
        boolean isYandexPhone = NativeCallbacks.isYandexPhone();
        int searchID = getSavedSearchEngine();
        // A saved Yandex choice is overridden when the locale is not a Yandex country and the
        // device is not a Yandex phone. For example, saved 0 outside those markets becomes 1
        // (Google).
        if (isNotYandexCountry && !isYandexPhone && (searchID == SEARCH_ENGINE_YANDEX)) searchID = SEARCH_ENGINE_GOOGLE;
        setSearchEngineNoNotify(searchID);
        yandexLangs = ResourceFactory.createSetFromStringArray(context, R.array.yandex_langs);
        yandexCountries = ResourceFactory.createSetFromStringArray(context, R.array.yandex_countries);


        // The "package" data scheme makes intent.getData() carry the package name that the
        // receiver compares against VOICE_SEARCH_PACKAGE.
        IntentFilter filterInstall = new IntentFilter();
        filterInstall.addAction(Intent.ACTION_PACKAGE_ADDED); 
        filterInstall.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filterInstall.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filterInstall.addDataScheme("package");
        context.registerReceiver(packageInstall, filterInstall);
}
    
    @Override
    protected void onDestroy(Context context) {
        super.onDestroy(context);
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws, so onDestroy relies on onCreate having run.
        context.unregisterReceiver(packageInstall);
    }
    
    private void saveSearchEngine(int searchEngine) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(SEARCH_ENGINE, searchEngine);
        // commit writes synchronously, so the value is stored before the next read.
        editor.commit();
    }
    
    /**
     * Writes back whatever it reads, so on first run the computed default becomes the stored
     * choice.
     */
    private int getSavedSearchEngine() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        int searchEngine = sPref.getInt(SEARCH_ENGINE, getDefaultSearchEngine());
        saveSearchEngine(searchEngine);
        return searchEngine;
    }
    
    /**
     * Yandex unless the locale is outside Yandex countries and the device is not a Yandex phone;
     * the same rule as the override in onCreate.
     */
    private int getDefaultSearchEngine() {
    	LocaleChecker localeChecker = LocaleChecker.getInstance(context);
        boolean isNotYandexCountry = !localeChecker.isYandexCountry();
        boolean isYandexPhone = NativeCallbacks.isYandexPhone();
        int id = SEARCH_ENGINE_YANDEX;
        if (isNotYandexCountry && !isYandexPhone) id = SEARCH_ENGINE_GOOGLE;
        return id;
    }
}
