/*
 * Common contract of the search engines, so callers can run a text or voice search without knowing
 * which engine is chosen.
 */
package com.torbedor.shell.adapters.search;

/**
 * One search engine: its code, its search URL, and text and voice search with it.
 */
public interface Searcher {
    int getSearchEngineCode();
    String getSearchUrl();
    boolean isVoiceSearchEnabled();
    void startTextSearch(int source);
    void startVoiceSearch();
}
