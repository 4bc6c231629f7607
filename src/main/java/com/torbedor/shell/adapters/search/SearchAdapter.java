/*
 * Declares the search operations the shell uses: reading and switching the engine, getting its
 * URL, and starting text or voice search. Subclasses supply the behavior, while the static native
 * methods carry engine changes, voice search availability and recognition results to the native
 * side. Integer engine ids and their matching string names are kept side by side.
 */
package com.torbedor.shell.adapters.search;

import android.content.Context;

import com.torbedor.shell.adapters.Adapter;
import com.torbedor.shell.adapters.AdaptersHolder;

public abstract class SearchAdapter extends Adapter {
    
    public static int SOURCE_SEARCH_BTN = 0;
    public static int SOURCE_WIDGET = 1;
    
    /**
     * Engine ids, also used as the value stored for the chosen engine and passed to
     * onSearchEngineChanged.
     */
    public static final int SEARCH_ENGINE_YANDEX = 0;
    public static final int SEARCH_ENGINE_GOOGLE = 1;
    public static final int SEARCH_ENGINE_BING = 2;
    
    public static final String SEARCH_ENGINE_YANDEX_STRING = "yandex";
    public static final String SEARCH_ENGINE_GOOGLE_STRING = "google";
    public static final String SEARCH_ENGINE_BING_STRING = "bing";
    public static final String SEARCH_ENGINE_NO_SEARCH_STRING = "no_search";
    
    private Context context;
    
    public SearchAdapter(AdaptersHolder adaptersHolder) {
        super(adaptersHolder);
    }
    
    public abstract int getSearchEngine();
    public abstract void setSearchEngine(int searchEngineId);
    public abstract String getSearchUrl();
    public abstract boolean isVoiceSearchEnabled();
    public abstract void startTextSearch(int source);
    public abstract void startVoiceSearch();
    public abstract boolean isYandexCountry();
    
    /**
     * Implemented natively; Java subclasses call these to report state changes rather than
     * returning them.
     */
    static native void setVoiceSearchEnabled(boolean yes);
    static native void onSearchEngineChanged(int searchEngine);
    public static native void onRecognitionDone(String whatRecognized);
}
