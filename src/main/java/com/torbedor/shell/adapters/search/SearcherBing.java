/*
 * Reuses all of SearcherGoogle's behaviour and swaps only the engine code and the URL, which the
 * inherited startTextSearch reads through getSearchUrl.
 */
package com.torbedor.shell.adapters.search;

import android.content.Context;

import com.norvolin.shell3d.R;

/**
 * Bing: as Google, text search opens the search page in the browser and voice search goes through
 * the platform's recognizer.
 */
public class SearcherBing extends SearcherGoogle {

    /**
     * Package-private, so instances come only from inside the search package.
     */
    SearcherBing(Context context) {
        super(context);
    }

    @Override
    public int getSearchEngineCode() {
        return SearchAdapter.SEARCH_ENGINE_BING;
    }

    @Override
    public String getSearchUrl() {
        return context.getString(R.string.bingSearchUrl);
    }
}
